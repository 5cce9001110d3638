package checks

object Preconditions {
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException()
}
