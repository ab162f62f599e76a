package app.version

/**
 * What reading a value that failed a filter does.
 */
enum class VerificationMode {
    /** Throws. */
    STRICT,

    /** Hands the failure to the Fallback. */
    FALLBACK,

    /** Keeps quiet. */
    QUIET
}
