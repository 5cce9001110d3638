// Stand-in for firebase-auth (a sign-in service, not rebuilt here): only the reCAPTCHA config that
// m() gives, whose token task makes a token from its input.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction

/**
 * The task is already complete when returned; nothing is fetched or cached.
 */
class FirebaseAuth(private val recaptchaConfig: RecaptchaConfig?) {
    fun m(): RecaptchaConfig? = recaptchaConfig
}

class RecaptchaConfig(private val providers: Set<String>) {
    fun hasProvider(provider: String) = provider in providers

    fun fetchRecaptchaTask(email: String, forceRefresh: Boolean, action: RecaptchaAction?): Task<String> =
        Tasks.forResult("${action?.action}:$email:" + if (forceRefresh) "fresh" else "cached")
}
