/*
 * Holds a value that passed its checks so far. filter returns this same instance while the
 * predicate holds; otherwise it builds an InvalidValue carrying the value, the message, the
 * fallback and the verification mode.
 */
package app.version

import common.Validated

internal class VerifiedValue(
    private val value: Any?,
    private val verificationMode: VerificationMode,
    private val fallback: Fallback,
) : Validated(18) {

    override fun getValue(): Any? = value

    override fun filter(
        message: String,
        predicate: (Any?) -> Boolean
    ): Validated = when {
        predicate(value) -> this
        else -> InvalidValue(value, message, fallback, verificationMode)
    }
}
