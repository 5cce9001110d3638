/*
 * Components carry an initialized flag; Scheduler checks that the caller is on the one thread it
 * was built with, and throws IllegalStateException otherwise.
 */
package measurement

interface ScopeProvider

open class Component {
    @JvmField
    var initialized = false
}

class Scheduler(private val thread: Thread) : Component() {
    fun checkOnThread() = check(Thread.currentThread() === thread) { "Call expected from the scheduler thread" }
}

class Reporter : Component()

class Controller

class EventRegistry

class Preferences
