/*
 * Keeps a failed value and its message and puts off any reaction until getValue is read. A chain
 * of filters therefore stops at the first failure and reacts at read time.
 */
package app.version

import common.Validated

/**
 * A value that failed a filter: reading it gives null after the verification mode has acted on the
 * failure.
 */
internal class InvalidValue(
    private val value: Any?,
    private val message: String,
    private val fallback: Fallback,
    private val verificationMode: VerificationMode,
) : Validated(18) {

    override fun getValue(): Any? {
        when (verificationMode) {
            // The exception message is the failing filter's message, e.g. "positive".
            VerificationMode.STRICT -> throw IllegalStateException(message)
            // Runs on every read, so reading twice reports twice.
            VerificationMode.FALLBACK -> fallback.onInvalid(value, message)
            VerificationMode.QUIET -> {}
        }
        return null
    }

    // The first failure stands: later filters are not checked.
    override fun filter(message: String, predicate: (Any?) -> Boolean): Validated = this
}
