/*
 * Drives SkyfomVpnService through AppHost from start to stop, checking the status sequence,
 * notification text, log lines and the core's state for each way a tunnel can end. Consent is
 * granted before each test. lines collects everything the host prints, so logged can wait for a
 * given message. deadPort was just freed, so a config or ping aimed at it fails.
 */
package com.branovik.branovik

import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import app.platform.StageListener
import com.branovik.branovik.MainActivity.Companion.VPN_CHANNEL
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import shadows.ShadowTunBuilder
import util.Flags
import xraycore.Xraycore

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val lines = mutableListOf<String>()
    private val host by lazy { AppHost { lines += it } }
    private val deadPort = ServerSocket(0).use { it.localPort }

    @Before
    fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    @After
    fun stopServer() = host.server.stop(0)

    /**
     * Starts with a config aimed at port (the local server by default) and the server name Home.
     */
    private fun start(port: Int = host.server.address.port, splitApps: List<String> = emptyList()) =
        host.call(VPN_CHANNEL, "start", mapOf("config" to host.config(port), "server" to "Home", "splitApps" to splitApps))

    /**
     * Each status as "status detail", e.g. "error Нет конфигурации".
     */
    private fun statuses() = host.statuses.map { listOfNotNull(it["status"], it["detail"]).joinToString(" ") }

    private fun connected() = host.until { statuses().lastOrNull() == "connected" }

    /**
     * Like connected, this polls for up to 20 s.
     */
    private fun logged(text: String) = host.until { lines.any { text in it } }

    @Test
    fun startConnectsWithTheNotificationAndSkipsUnknownSplitApps() {
        host.install("org.mail", "Mail")
        // org.none is not installed and is only logged; org.mail is the one app routed past the
        // tunnel.
        start(splitApps = listOf("org.none", "org.mail"))
        assertTrue(connected())
        assertEquals(listOf("connecting", "connected"), statuses())
        assertEquals("Skyfom VPN / Home", host.notification())
        // The core's own log arrives under the XrayCore tag.
        assertTrue(logged("Пакет org.none не найден") && logged("Мимо туннеля: 1") && logged("XrayCore: core started"))
    }

    @Test
    fun aBlankOrUnusableConfigIsAnError() {
        SkyfomVpnService.listener = StageListener(host.activity, 0)
        // An ACTION_START intent with no config at all.
        host.app.startService(Intent(host.app, SkyfomVpnService::class.java).setAction(SkyfomVpnService.ACTION_START))
        host.settle()
        assertEquals(listOf("error Нет конфигурации"), statuses())
        // The error stops the service before settle returns.
        assertNull(host.service)
        host.statuses.clear()
        // A config with no outbounds passes the blank check but fails in the core.
        host.call(VPN_CHANNEL, "start", mapOf("config" to "{\"outbounds\":[]}"))
        assertTrue(host.until { host.service == null && statuses().last() == "disconnected" })
        assertEquals(listOf("connecting", "error config has no outbounds", "disconnecting", "disconnected"), statuses())
        // The tun descriptor built for that attempt is closed again.
        assertFalse(ShadowTunBuilder.last!!.fileDescriptor.valid())
    }

    @Test
    fun whileConnectingASecondStartIsIgnoredAndStopCancels() {
        // Aimed at deadPort, the traffic check keeps retrying, so the service stays connecting.
        start(deadPort)
        assertTrue(logged("Проверка трафика, попытка 1"))
        start(deadPort)
        // A second start while connecting is logged and ignored.
        assertTrue(logged("Туннель уже поднят или поднимается"))
        // Action 1 is the notification's stop.
        host.tap(1)
        assertTrue(host.until { host.service == null })
        // Cancelling during the check ends as disconnected, with no error status.
        assertEquals(listOf("connecting", "disconnecting", "disconnected"), statuses())
        assertTrue(logged("Подключение отменено во время проверки"))
    }

    @Test
    fun aFailingCheckIsANoTrafficError() {
        start(deadPort)
        assertTrue(logged("Проверка трафика, попытка 1"))
        // Moves Robolectric's clock 16 s ahead so the check's retries run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue(host.until { host.service == null })
        assertEquals(listOf("connecting", "error Сервер не пропускает трафик"), statuses())
        // isConnecting is cleared once the check fails.
        assertEquals(false, SkyfomVpnService.isConnecting)
    }

    @Test
    fun pingShowsTheDelayOrFailureAndStopDisconnects() {
        start()
        assertTrue(connected())
        // Action 0 pings, and the result is added to the notification text.
        host.tap(0)
        assertTrue(host.until { host.notification()!!.matches(Regex("Skyfom VPN / Home/Пинг: \\d+ мс")) })
        // With pingUrl aimed at the dead port, the next ping fails.
        SkyfomVpnService.pingUrl = "http://127.0.0.1:$deadPort/cdn-cgi/trace"
        host.tap(0)
        assertTrue(host.until { host.notification() == "Skyfom VPN / Home/Пинг не прошёл" })
        host.tap(1)
        assertTrue(host.until { host.service == null && statuses().last() == "disconnected" })
        assertEquals(listOf("connecting", "connected", "disconnecting", "disconnected"), statuses())
        assertEquals(false, SkyfomVpnService.isRunning)
        // Once stopped, the core's verify call fails.
        assertTrue(runCatching { Xraycore.verify("", 1000) }.isFailure)
    }

    @Test
    fun exitAndRevokeStopTheCoreAndTheService() {
        start()
        assertTrue(connected())
        // Action 2 exits: the service ends and logs that the tunnel is down.
        host.tap(2)
        assertTrue(host.until { host.service == null })
        assertTrue(logged("Выход: туннель снят"))
        assertTrue(runCatching { Xraycore.verify("", 1000) }.isFailure)
        host.statuses.clear()
        start()
        assertTrue(connected())
        // Revoking gives the same disconnect sequence as stop.
        host.revoke()
        assertTrue(host.until { host.service == null && statuses().last() == "disconnected" })
        assertEquals(listOf("connecting", "connected", "disconnecting", "disconnected"), statuses())
    }

    @Test
    fun tilesRecordThemselvesShowTheTunnelAndStopIt() {
        // Added while nothing runs, the main tile is inactive.
        assertEquals(Tile.STATE_INACTIVE, host.tile(main = true, step = "add")!!.state)
        host.tile(main = false, step = "add")
        // Adding each tile writes its own presence flag.
        assertTrue(Flags.readFlag(host.app, "qs_tile_present") && Flags.readFlag(host.app, "qs_pause_tile_present"))
        host.tile(main = true, step = "click")
        // Clicking the main tile while the tunnel is down opens MainActivity.
        assertTrue(lines.contains("activity com.branovik.branovik.MainActivity"))

        start()
        assertTrue(connected())
        val main = host.tile(main = true, step = "listen")!!
        // Once connected, the main tile is active and labelled with the server name.
        assertEquals(Tile.STATE_ACTIVE to "Home", main.state to main.label)
        // Clicking the pause tile stops the tunnel.
        host.tile(main = false, step = "click")
        assertTrue(host.until { host.service == null })
        assertEquals(Tile.STATE_INACTIVE, host.tile(main = false, step = "listen")!!.state)

        start()
        assertTrue(connected())
        // Clicking the main tile while connected stops the tunnel instead of opening the app.
        host.tile(main = true, step = "click")
        assertTrue(host.until { host.service == null })
        // Removing the pause tile returns null and clears its flag.
        assertNull(host.tile(main = false, step = "remove"))
        assertEquals(false, Flags.readFlag(host.app, "qs_pause_tile_present"))
    }
}
