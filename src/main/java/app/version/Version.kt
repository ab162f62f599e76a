/*
 * Represents a major.minor.patch version with an optional pre-release label. Ordering packs the
 * three numbers into one BigInteger; equality, hashing and ordering all ignore preRelease, which
 * only shows in toString.
 */
package app.version

import java.math.BigInteger

class Version(val major: Int, val minor: Int, val patch: Int, val preRelease: String) : Comparable<Version> {

    companion object {

        private val ZERO = Version(0, 0, 0, "")

        val INITIAL = Version(0, 1, 0, "")

        private val INFINITY = Version(1, 0, 0, "")
    }

    override fun compareTo(other: Version): Int = bigInteger.compareTo(other.bigInteger)

    /**
     * Computed once on first use. For example, 1.2.3 gives 2^64 + 2·2^32 + 3. The 32-bit shifts
     * keep fields apart for any non-negative Int.
     */
    private val bigInteger: BigInteger by lazy {
        (major.toBigInteger() shl 64) or (minor.toBigInteger() shl 32) or patch.toBigInteger()
    }

    /**
     * Because preRelease is ignored, 1.0.0-beta equals 1.0.0, which keeps equals consistent with
     * compareTo.
     */
    override fun equals(other: Any?) = when (other) {
        !is Version -> false
        else -> major == other.major && minor == other.minor && patch == other.patch
    }

    override fun hashCode(): Int {
        // For example, 1.2.3 hashes to ((17·31+1)·31+2)·31+3 = 507473.
        var result = 17
        result = 31 * result + major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    override fun toString(): String {
        // A blank label adds no suffix; (1, 2, 3, "rc1") prints as "1.2.3-rc1".
        val suffix = if (preRelease.isBlank()) "" else "-$preRelease"
        return "$major.$minor.$patch$suffix"
    }
}
