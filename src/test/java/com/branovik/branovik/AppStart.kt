/*
 * Reads a script file line by line, turns each line into an AppHost action, and prints what the
 * host reports along with each reply. It runs under the JUnit runner only so that Robolectric
 * provides the Android runtime.
 */
package com.branovik.branovik

import android.app.LocaleManager
import android.service.quicksettings.Tile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: MainActivity under Robolectric, following the script that -Dscript names, one
 * step a line (README). Not a test: the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // The port defaults to 18080 through -Dport, so scripts can rely on a fixed server
        // address.
        val host = AppHost(Integer.getInteger("port", 18080)) { println(it) }
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // At most three words: command, argument and the rest, so JSON with spaces stays whole
            // in the third.
            val words = line.split(Regex("\\s+"), limit = 3)
            // A missing argument becomes "", which makes consent and notifications mean refusal.
            val arg = words.getOrNull(1) ?: ""
            when (words[0]) {
                "consent" -> host.consent(arg == "ok")
                "notifications" -> host.notifications(arg == "ok")
                "notify" -> host.tap(listOf("ping", "stop", "exit").indexOf(arg))
                "tile" -> {
                    val tile = host.tile(arg == "main", words.getOrNull(2) ?: "")
                    // Prints e.g. "tile main active Home" or "tile pause not added".
                    println(tile?.let { "tile $arg ${if (it.state == Tile.STATE_ACTIVE) "active" else "inactive"} ${it.label ?: ""}" } ?: "tile $arg not added")
                }
                "revoke" -> host.revoke()
                "app" -> host.install(arg, words.getOrNull(2) ?: arg)
                "android_id" -> host.androidId(arg)
                "wait" -> host.pass(arg.toLong())
                else -> {
                    // The third word must be a JSON object; it becomes plain maps and lists, which
                    // the channel codec can encode.
                    val arguments = words.getOrNull(2)?.let { plain(JSONObject(it)) }
                    val reply = host.call(words[0], arg, arguments)
                    // Success prints the value as JSON; failure prints the code and the message.
                    println(if (reply.code == "ok") "reply ${JSONObject.wrap(reply.value)}" else "reply ${reply.code} ${reply.value ?: ""}".trim())
                    // After a locale call, the app locales are printed as language tags.
                    if (words[0] == MainActivity.LOCALE_CHANNEL) {
                        println("locales [${host.app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()}]")
                    }
                }
            }
        }
        // Stops the server so its port is free for the next run.
        host.server.stop(0)
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        // JSONObject.NULL becomes a real null for the channel.
        JSONObject.NULL -> null
        else -> value
    }
}
