/*
 * A fun interface, so callers and tests can pass a lambda; InvalidValue.getValue calls it.
 */
package app.version

/**
 * Takes the message of a value that failed a filter under VerificationMode.FALLBACK.
 */
fun interface Fallback {
    fun onInvalid(value: Any?, message: String)
}
