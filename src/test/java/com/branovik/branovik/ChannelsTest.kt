/*
 * Tests each call on the locale and VPN channels through AppHost, checking both the replies and
 * their effects on locales, preferences, logs and the service. host is lazy, so a test can write
 * preferences before MainActivity starts. The @After method touches host, which builds one if the
 * test never did.
 */
package com.branovik.branovik

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.LocaleList
import com.branovik.branovik.MainActivity.Companion.LOCALE_CHANNEL
import com.branovik.branovik.MainActivity.Companion.VPN_CHANNEL
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val host by lazy { AppHost() }

    @After
    fun stopServer() = host.server.stop(0)

    private fun locales() = host.app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()

    /**
     * Binds port 0 to get a free port and closes it again, so nothing listens on the number
     * returned.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun setLocaleStoresAndSetsTheLanguageAndAnEmptyCodeClearsIt() {
        // code may hold several comma-separated tags, which are applied and saved as given.
        assertEquals(AppHost.Reply("ok", null), host.call(LOCALE_CHANNEL, "setLocale", mapOf("code" to "ru,en")))
        assertEquals("ru,en", locales())
        val saved = host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Saved in FlutterSharedPreferences under the flutter. prefix that Dart's
        // shared_preferences uses.
        assertEquals("ru,en", saved.getString("flutter.ui_language", null))
        host.call(LOCALE_CHANNEL, "setLocale", mapOf("code" to ""))
        // An empty code clears the app locales.
        assertEquals("", locales())
        // Only setLocale is handled on this channel.
        assertEquals("not implemented", host.call(LOCALE_CHANNEL, "getLocale").code)
    }

    @Test
    fun theSavedLanguageIsAppliedAtStartOnlyWhenNoAppLocaleIsSet() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocaleManager::class.java)!!
        // Written before any host exists, so MainActivity finds it during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putString("flutter.ui_language", "de").commit()
        // locales() builds the lazy host here, and its startup applied the saved "de".
        assertEquals("de", locales())
        manager.applicationLocales = LocaleList.forLanguageTags("fr")
        // A fresh host starts with "fr" already set as the app locale and keeps it over the saved
        // "de".
        AppHost().server.stop(0)
        assertEquals("fr", locales())
    }

    @Test
    fun requestAddTileIsTrueOnceAddedAndQsTilePresentReportsIt() {
        // Both presence flags start out false.
        assertEquals(mapOf("main" to false, "pause" to false), host.call(VPN_CHANNEL, "qsTilePresent").value)
        assertEquals(true, host.call(VPN_CHANNEL, "requestAddTile", mapOf("tile" to 7)).value)
        // Both requests answer true, yet afterwards only the pause tile reports present; the
        // request with 7 leaves main false.
        assertEquals(true, host.call(VPN_CHANNEL, "requestAddTile", mapOf("tile" to 1)).value)
        assertEquals(mapOf("main" to false, "pause" to true), host.call(VPN_CHANNEL, "qsTilePresent").value)
    }

    @Test
    fun geoDirHoldsBothGeoFiles() {
        // geoDir answers with a directory holding exactly the two geo files.
        val dir = File(host.call(VPN_CHANNEL, "geoDir").value as String)
        assertEquals(setOf("geoip.dat", "geosite.dat"), dir.list()!!.toSet())
    }

    @Test
    fun installedAppsAreLaunchersOnceEachWithoutThisAppSortedByLabel() {
        host.install("org.b", "beta")
        host.install("org.a", "Alpha")
        // A package installed twice must still be listed once.
        host.install("org.a", "Alpha")
        // org.c has no application info, so its label falls back to the package name.
        val unlabelled = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.c"; name = "org.c.Main" } }
        shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), unlabelled)
        val apps = host.call(VPN_CHANNEL, "installedApps").value as List<*>
        // Sorted by label: Alpha, beta, org.c.
        assertEquals(
            listOf(mapOf("package" to "org.a", "label" to "Alpha"), mapOf("package" to "org.b", "label" to "beta"),
                mapOf("package" to "org.c", "label" to "org.c")),
            apps
        )
    }

    @Test
    fun logHwidVersionAndIsRunningAnswer() {
        // Level "warn" logs at WARN under the VeltraClient tag.
        assertEquals(AppHost.Reply("ok", null), host.call(VPN_CHANNEL, "log", mapOf("level" to "warn", "message" to "hello")))
        assertTrue(ShadowLog.getLogsForTag("VeltraClient").any { it.msg == "hello" && it.type == android.util.Log.WARN })
        // hwid answers null until ANDROID_ID is set.
        assertEquals(AppHost.Reply("ok", null), host.call(VPN_CHANNEL, "hwid"))
        host.androidId("a1b2")
        assertEquals("a1b2", host.call(VPN_CHANNEL, "hwid").value)
        assertEquals("stand-in 1.0", host.call(VPN_CHANNEL, "version").value)
        assertEquals(false, host.call(VPN_CHANNEL, "isRunning").value)
        // Unknown methods answer not implemented.
        assertEquals("not implemented", host.call(VPN_CHANNEL, "reboot").code)
    }

    @Test
    fun pingGivesTheCoresDelayOrMinusOne() {
        // Against the local server the core reports a delay of zero or more.
        val delay = host.call(VPN_CHANNEL, "ping", mapOf("config" to host.config(), "timeout" to 2000)).value as Long
        assertTrue(delay >= 0)
        // A closed port and an unparsable config both give -1 rather than an error.
        assertEquals(-1L, host.call(VPN_CHANNEL, "ping", mapOf("config" to host.config(closedPort()))).value)
        assertEquals(-1L, host.call(VPN_CHANNEL, "ping", mapOf("config" to "{")).value)
        // A config of only whitespace is blank and gets error no_config instead of -1.
        assertEquals(AppHost.Reply("no_config", "Нет конфигурации"), host.call(VPN_CHANNEL, "ping", mapOf("config" to " ")))
    }

    @Test
    fun startAsksForConsentThenStartsTheServiceAndStopStopsIt() {
        // splitApps names a package that is not installed; start still succeeds.
        val start = mapOf("config" to host.config(), "server" to "Home", "splitApps" to listOf("org.none"))
        // start answers at once; progress arrives as status events.
        assertEquals(AppHost.Reply("ok", null), host.call(VPN_CHANNEL, "start", start))
        host.pass(3100)
        // Even after 3.1 s without consent, the only status is connecting with detail
        // AWAITING_VPN_CONSENT.
        assertEquals(mapOf("status" to "connecting", "detail" to "AWAITING_VPN_CONSENT"), host.statuses.single())
        host.consent(true)
        assertTrue(host.until { host.statuses.lastOrNull()?.get("status") == "connected" })
        assertEquals("Skyfom VPN / Home", host.notification())
        // Two connecting events: one waiting for consent, one after it.
        assertEquals(listOf("connecting", "connecting", "connected"), host.statuses.map { it["status"] })

        host.call(VPN_CHANNEL, "stop")
        assertTrue(host.until { host.statuses.last()["status"] == "disconnected" })
        host.statuses.clear()
        // Consent is now remembered, so this start skips the dialog and shows one connecting.
        host.call(VPN_CHANNEL, "start", start)
        assertTrue(host.until { host.statuses.lastOrNull()?.get("status") == "connected" })
        assertEquals(listOf("connecting", "connected"), host.statuses.map { it["status"] })
        host.call(VPN_CHANNEL, "stop")
        // Waits for the service to stop before @After shuts the server down.
        host.until { host.service == null }
    }

    @Test
    fun refusedConsentAndBlankConfigAreErrors() {
        host.call(VPN_CHANNEL, "start", mapOf("config" to host.config()))
        host.consent(false)
        // A refusal gives one error status and creates no service.
        assertEquals(mapOf("status" to "error", "detail" to "Нет разрешения на VPN"), host.statuses.single())
        assertEquals(null, host.service)
        // Consent is given so that the next start gets as far as checking the config.
        ShadowVpnService.setPrepareResult(null)
        // An empty config is rejected before any service starts.
        assertEquals(AppHost.Reply("no_config", "Нет конфигурации"), host.call(VPN_CHANNEL, "start", mapOf("config" to "")))
        assertEquals(null, host.service)
    }
}
