/*
 * Drives MainActivity under Robolectric by standing in for the Dart side and for the system.
 * Channel calls go through the engine's binary messenger, status events are collected from the
 * status channel, and service starts are carried out by hand. Every action ends in settle, which
 * idles the main looper, delivers queued service intents to one SkyfomVpnService controller, and
 * reports new activities, app log lines and notification changes to out. A local HTTP server
 * answers 200 on every path, so configs and pingUrl aimed at it succeed. Create a host only after
 * writing any preferences the activity reads at start.
 */
package com.branovik.branovik

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.Tile
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import shadows.ShadowTileHost
import xraycore.Xraycore

/**
 * Plays the Dart side and the Android system around MainActivity under Robolectric, for the start
 * command and the tests. What comes back is handed to out as it comes.
 */
class AppHost(port: Int = 0, private val out: (String) -> Unit = {}) {
    // code is "ok" on success, otherwise the error code or a marker such as "not implemented" or
    // "no reply"; value is the result or the error message.
    data class Reply(val code: String, val value: Any?)

    val app = RuntimeEnvironment.getApplication()
    // setup takes the activity through create, start and resume before init registers anything.
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Every status event in arrival order; tests clear it to look at a later run alone.
    val statuses = mutableListOf<Map<*, *>>()

    /** This machine's stand-in for the servers that configs name and for the ping address. */
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        /**
         * A length of -1 means no body, so every path, /cdn-cgi/trace included, gets an empty 200.
         */
        createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        start()
    }
    // The single live service controller, or null when no service runs; only settle sets and
    // clears it.
    var service: ServiceController<SkyfomVpnService>? = null
    // Grows with each onStartCommand, so every start gets a new id.
    private var startId = 0
    // How many ShadowLog entries have already been looked at, so each settle reports only new
    // ones.
    private var logsSeen = 0
    // The last notification text reported, so out hears only changes.
    private var notificationSeen: String? = null
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    // Only log lines with these tags reach out.
    private val appTags = setOf("SkyfomBridge", "SkyfomVpn", "VeltraClient", "VeltraBridge", "VeltraGeo", "AppBridge", "XrayCore")

    init {
        // A new process: the service's shared state starts over.
        SkyfomVpnService.isRunning = false
        SkyfomVpnService.isConnecting = false
        SkyfomVpnService.lastRemark = "SKYFOM"
        // Stops any core left running by an earlier host.
        Xraycore.stop()
        ShadowTileHost.reset()
        // Pings go to the local server and succeed without a network; tests swap in a dead port to
        // see failure.
        SkyfomVpnService.pingUrl = "http://127.0.0.1:${server.address.port}/cdn-cgi/trace"
        messenger.listen(MainActivity.STATUS_CHANNEL, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                // Each event must be a map; the cast fails on anything else.
                statuses += event as Map<*, *>
                // A missing detail prints as nothing, and trim drops the trailing space.
                out("status ${event["status"]} ${event["detail"] ?: ""}".trim())
            }
        })
        // Delivers anything the activity queued during setup before the first call.
        settle()
    }

    fun config(port: Int = server.address.port) =
        """{"outbounds":[{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}]}"""

    /** A call from the Dart side; waits up to 30 s for the reply. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        // Filled in by whichever Result callback the channel handler calls.
        var reply: Reply? = null
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("ok", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(errorCode, errorMessage) }
            override fun notImplemented() { reply = Reply("not implemented", null) }
        })
        // A handler that answers at once does so inside this settle.
        settle()
        val deadline = System.currentTimeMillis() + 30_000
        // Replies posted from background threads arrive only while pass idles the looper, so the
        // loop has to keep stepping it.
        while (reply == null && System.currentTimeMillis() < deadline) pass(20)
        // No answer within 30 s becomes Reply("no reply", null) instead of an exception.
        return reply ?: Reply("no reply", null)
    }

    /** Lets ms pass on the wall clock and on Robolectric's. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            // Steps of at most 20 ms; e.g. 3100 ms runs 155 steps.
            val step = minOf(left, 20L)
            Thread.sleep(step)
            // Robolectric's clock moves by the same step, so delayed posts such as retry timers
            // come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }

    fun until(limitMs: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + limitMs
        // Polls done every 20 ms of both clocks; the default limit is 20 s.
        while (!done() && System.currentTimeMillis() < deadline) pass(20)
        // Returns done's last value, so a caller that asserts the result sees false after a
        // timeout.
        return done()
    }

    /** Runs what is due on the main thread and does what Android would with what the app started. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        // Runs everything due now before looking at started services.
        looper.idle()
        while (true) {
            // A service that called stopSelf is destroyed and forgotten here, so service == null
            // tells callers it has stopped.
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) { service = null; it.destroy() } }
            // Each intent passed to startService is taken once; the loop ends when none is left.
            val intent = shadowOf(app).nextStartedService ?: break
            // The first intent creates the service, and later ones go to that same instance.
            val controller = service ?: Robolectric.buildService(SkyfomVpnService::class.java, intent).create()
            service = controller
            // startId counts 1, 2, 3 across all commands; flags are always 0.
            controller.get().onStartCommand(intent, 0, ++startId)
            // Work posted by the command runs before the next intent or the next stop check.
            looper.idle()
        }
        // A started activity with neither a component nor an action is reported as the consent
        // dialog.
        shadowOf(app).nextStartedActivity?.let { out("activity ${it.component?.className ?: it.action ?: "VPN consent dialog"}") }
        for (item in ShadowLog.getLogs().drop(logsSeen)) {
            // Log types follow android.util.Log, VERBOSE 2 to ERROR 6, so type minus 2 indexes
            // "VDIWE"; e.g. WARN 5 gives W.
            if (item.tag in appTags) out("log ${"VDIWE"[maxOf(item.type - 2, 0)]}/${item.tag}: ${item.msg}${item.throwable?.let { " ($it)" } ?: ""}")
            // Every entry is counted, shown or not, so filtered lines are never looked at again.
            logsSeen++
        }
        val lines = notification()
        // Prints only on change, and "removed" once the notification is gone.
        if (lines != notificationSeen) out("notification ${lines ?: "removed"}")
        notificationSeen = lines
    }

    /** The service's notification as its title and lines, or null. */
    fun notification(): String? {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Reads the notification posted under id 1; with none there the result is null.
        val extras = shadowOf(manager).getNotification(1)?.extras ?: return null
        // Title and big text joined by " / ", with newlines turned into "/"; e.g. title T and text
        // "A\nB" give "T / A/B".
        return "${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.bigText")}".replace('\n', '/')
    }

    /** Answers the VPN consent dialog; a consent once given stays given. */
    fun consent(ok: Boolean) {
        // Takes the pending activity-for-result request; with none, it prints a note and returns.
        val request = shadowOf(activity).nextStartedActivityForResult ?: return out("no consent dialog")
        // A null prepare result makes VpnService.prepare report consent as already given, so later
        // starts skip the dialog.
        if (ok) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        settle()
    }

    /** Answers the notification-permission request, as the system's dialog does. */
    fun notifications(ok: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return out("no permission request")
        val permission = Manifest.permission.POST_NOTIFICATIONS
        // The shadow's grant or denial is set first, so later permission checks agree with the
        // answer.
        if (ok) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        val answer = if (ok) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // These are the extra keys under which the system's permission dialog returns its results.
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(answer))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        settle()
    }

    /** Taps an action of the service's notification: 0 ping, 1 stop, 2 exit. */
    fun tap(action: Int) {
        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(1) ?: return out("no notification")
        // Sends the action's PendingIntent; settle then picks up the service intent it starts.
        notification.actions[action].actionIntent.send()
        settle()
    }

    /** A tile step (add, click, remove; anything else only looks) and the tile as it then shows. */
    fun tile(main: Boolean, step: String): Tile? {
        val component = ComponentName(app, if (main) SkyfomTileService::class.java else SkyfomPauseTileService::class.java)
        when (step) {
            "add" -> ShadowTileHost.add(component)
            "remove" -> ShadowTileHost.remove(component)
            "click" -> ShadowTileHost.added[component]?.onClick()
        }
        settle()
        // A tile that is not added gives null, so a "remove" step always returns null.
        val service = ShadowTileHost.added[component] ?: return null
        // onStartListening refreshes state and label before they are read, as when the shade
        // opens.
        service.onStartListening()
        return service.qsTile
    }

    fun revoke() {
        // Calls onRevoke as the system does when VPN permission is withdrawn; with no service,
        // nothing happens.
        service?.get()?.onRevoke()
        settle()
    }

    fun install(packageName: String, label: String) {
        val info = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
        val launcher = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main"; applicationInfo = info }
        }
        // Registers the launcher activity for the MAIN/LAUNCHER intent; each call adds another
        // match.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher)
    }

    fun androidId(value: String) {
        // hwid reads this value and answers null until it is set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, value)
    }
}
