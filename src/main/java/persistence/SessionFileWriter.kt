/*
 * Writes a session's JSON files, in UTF-8, under root/sessionId and creates that folder on demand;
 * the companion holds helpers for deleting files and serializing rollouts.
 */
package persistence

import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class FileStore(private val root: File) {
    /**
     * mkdirs runs on every call and returns false when the folder already exists; that result is
     * not checked.
     */
    fun getSessionFile(sessionId: String, name: String): File = File(File(root, sessionId).apply { mkdirs() }, name)
}

class SessionFileWriter(val fileStore: FileStore) {
    /**
     * writeText replaces any earlier file; JSONObject.put with a null value removes the key, so a
     * null userId writes {}.
     */
    fun writeUserId(sessionId: String, userId: String?) =
        fileStore.getSessionFile(sessionId, "user-data").writeText(JSONObject().put("userId", userId).toString(), CHARSET)

    /**
     * With isInternal true this writes internal-keys; otherwise it writes keys.
     */
    fun writeKeyData(sessionId: String, keys: Map<String?, String?>, isInternal: Boolean) =
        fileStore.getSessionFile(sessionId, if (isInternal) "internal-keys" else "keys")
            .writeText(JSONObject(keys).toString(), CHARSET)

    companion object {
        @JvmField
        val CHARSET = Charsets.UTF_8

        fun discardFile(file: File, message: String) {
            Log.d("SessionFileWriter", message)
            deleteFile(file)
        }

        fun serializeRollouts(rollouts: List<*>): String = JSONObject().put("rolloutsState", JSONArray(rollouts)).toString()

        // The result of delete is not checked, so a missing file raises no error.
        fun deleteFile(file: File) {
            file.delete()
        }
    }
}
