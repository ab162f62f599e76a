/*
 * Both methods open the same private preferences file on each call.
 */
package util

import android.content.Context

/**
 * Boolean flags kept in their own preferences file, such as whether a quick-settings tile is added.
 */
object Flags {
    private const val FILE = "flags"

    /**
     * A key never written reads as false.
     */
    fun readFlag(context: Context, key: String): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(key, false)

    fun writeFlag(context: Context, key: String, value: Boolean) {
        // apply makes the value visible to reads at once and writes it to disk later.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }
}
