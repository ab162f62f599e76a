/*
 * Routes Flutter method-channel calls to Android platform features, with the constructor's mode
 * choosing the call set: mode 0 answers only "setLocale", and any other mode answers the VPN
 * control calls. Slow work is handed to Validated.runInBackground together with a task that
 * receives the MethodChannel.Result, so those calls reply later from that task. The other branches
 * reply before returning. Starting and stopping go through state on MainActivity (remark,
 * splitApps, pendingConfig, stopRequested) and through Intents to SkyfomVpnService.
 */
package app.platform

import android.Manifest
import android.app.LocaleManager
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.media.MediaDrm
import android.net.VpnService
import android.os.Build
import android.os.LocaleList
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.dispatch.PingSupplier
import app.dispatch.SwitchRunnable
import com.branovik.branovik.MainActivity
import com.branovik.branovik.R
import com.branovik.branovik.SkyfomPauseTileService
import com.branovik.branovik.SkyfomTileService
import com.branovik.branovik.SkyfomVpnService
import common.Validated
import compat.ApiCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import util.Flags
import xraycore.Xraycore

/**
 * A mode of 0 gives the locale-only handler; every other value, not just 1, gives the full VPN
 * call set.
 */
class ChannelHandler(val activity: MainActivity, val mode: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> {
                if (call.method == "setLocale") {
                    // A missing code becomes an empty string, which below clears the per-app
                    // locale so the app follows the system locale.
                    val code = call.argument<String>("code") ?: ""
                    val sharedPreferences = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    if (Build.VERSION.SDK_INT >= 33) {
                        val localeManager = activity.getSystemService(LocaleManager::class.java)
                        // If LocaleManager is unavailable, nothing is applied or stored, and the
                        // call still answers success.
                        if (localeManager != null) {
                            localeManager.setApplicationLocales(
                                if (code.isEmpty()) LocaleList.getEmptyLocaleList()
                                else LocaleList.forLanguageTags(code)
                            )
                            // The "FlutterSharedPreferences" file and "flutter." key prefix are
                            // where Flutter's shared_preferences plugin keeps its values, so the
                            // Dart side can read this entry.
                            sharedPreferences.edit().putString("flutter.ui_language", code).apply()
                        }
                    } else {
                        // Below API 33 the code is only stored; nothing is applied to the system
                        // here.
                        sharedPreferences.edit().putString("flutter.ui_language", code).apply()
                    }
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "qsTilePresent" -> {
                        // The reply is a map with the keys "main" and "pause", holding the stored
                        // flag for each quick-settings tile.
                        val present = mapOf(
                            "main" to Flags.readFlag(activity, "qs_tile_present"),
                            "pause" to Flags.readFlag(activity, "qs_pause_tile_present")
                        )
                        result.success(present)
                    }
                    "geoDir" -> Validated.runInBackground("geo-assets", BackgroundTask(activity, result, 0))
                    "installedApps" -> Validated.runInBackground("app-list", BackgroundTask(activity, result, 1))
                    "log" -> {
                        // A missing or unrecognised level logs at info, and an empty message logs
                        // nothing but still answers success.
                        val level = call.argument<String>("level") ?: "info"
                        val message = call.argument<String>("message") ?: ""
                        if (message.isNotEmpty()) {
                            when (level) {
                                "warn" -> Log.w("VeltraClient", message)
                                "error" -> Log.e("VeltraClient", message)
                                else -> Log.i("VeltraClient", message)
                            }
                        }
                        result.success(null)
                    }
                    "hwid" -> {
                        // Stays null if both sources fail, so the Dart side receives null rather
                        // than an error.
                        var hwid: String? = null
                        // From API 26 the ANDROID_ID is scoped per app signing key and user; a
                        // blank value falls through to the DRM id.
                        if (Build.VERSION.SDK_INT >= 26) {
                            val androidId = Settings.Secure.getString(activity.contentResolver, "android_id")
                            if (androidId != null && !androidId.isBlank()) {
                                result.success(androidId)
                                return
                            }
                        }
                        // Fall back to the DRM device id, hex-encoded
                        try {
                            // The constructor throws if the device lacks the DRM scheme with this
                            // UUID, and the catch below absorbs that.
                            val drm = MediaDrm(UUID(-1301668207276963122L, -6645017420763422227L))
                            val deviceId = drm.getPropertyByteArray("deviceUniqueId")
                            drm.release()
                            // Each byte becomes two lowercase hex digits, and negative bytes wrap,
                            // e.g. bytes 0x0A and -1 give "0aff".
                            val hex = deviceId.joinToString("") { "%02x".format(it) }
                            if (!hex.isBlank()) {
                                hwid = hex
                            }
                        } catch (e: Throwable) {
                            Log.w("VeltraBridge", "Widevine идентификатор недоступен: $e")
                        }
                        result.success(hwid)
                    }
                    "ping" -> {
                        val config = call.argument<String>("config")
                        // Without a url or timeout, the ping uses this check URL and 10000.
                        val url = call.argument<String>("url") ?: "https://cp.cloudflare.com/generate_204"
                        val timeout = call.argument<Int>("timeout") ?: 10000
                        if (config != null && !config.isBlank()) {
                            // PingSupplier owns the reply from here, so returning prevents the
                            // error reply below.
                            Validated.runInBackground("xray-ping", PingSupplier(activity, config, url, timeout, result))
                            return
                        }
                        result.error("no_config", activity.getString(R.string.notif_error_no_config), null)
                    }
                    "stop" -> {
                        // Success is sent once the stop Intent is handed to startService, not once
                        // the tunnel is down.
                        val intent = Intent(activity, SkyfomVpnService::class.java)
                            .setAction(SkyfomVpnService.ACTION_STOP)
                        activity.startService(intent)
                        result.success(null)
                    }
                    "start" -> {
                        val config = call.argument<String>("config")
                        // Remark and split-app list are stored before the config is checked, so
                        // they change even when the call fails with no_config. The list is copied
                        // into a new ArrayList.
                        activity.remark = call.argument<String>("server") ?: "VELTRA"
                        activity.splitApps = ArrayList(call.argument<List<String>>("splitApps") ?: emptyList())
                        if (config != null && !config.isBlank()) {
                            // Clears any earlier stop request so that the new start is not treated
                            // as cancelled.
                            activity.stopRequested.set(false)
                            // A null result means VPN consent is already granted; otherwise it is
                            // the Intent for the system consent dialog.
                            val prepareIntent = VpnService.prepare(activity)
                            if (prepareIntent == null) {
                                // The notification permission request runs without waiting for its
                                // answer, and the VPN starts either way.
                                if (Build.VERSION.SDK_INT >= 33 &&
                                    ContextCompat.checkSelfPermission(
                                        activity,
                                        Manifest.permission.POST_NOTIFICATIONS
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    ActivityCompat.requestPermissions(
                                        activity,
                                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                        MainActivity.REQUEST_POST_NOTIFICATIONS
                                    )
                                }
                                activity.startVpn(config)
                            } else {
                                // VPN consent is still needed: keep the config and ask the user
                                activity.pendingConfig = config
                                // SwitchRunnable(15, activity) runs 3000 ms later on the
                                // activity's handler while the consent dialog is shown. The stored
                                // pendingConfig is left for the consent result to use.
                                activity.handler.postDelayed(SwitchRunnable(15, activity), 3000L)
                                activity.startActivityForResult(prepareIntent, MainActivity.REQUEST_VPN_PERMISSION)
                            }
                            // Success here means the start was accepted, not that the tunnel is
                            // up.
                            result.success(null)
                            return
                        }
                        result.error("no_config", activity.getString(R.string.notif_error_no_config), null)
                    }
                    "version" -> result.success(Xraycore.version())
                    "isRunning" -> result.success(SkyfomVpnService.isRunning)
                    "requestAddTile" -> {
                        // The tile index is clamped to 0 (main tile) or 1 (pause tile): 5 gives 1,
                        // -2 gives 0 and a missing value gives 0.
                        val tile = (call.argument<Int>("tile") ?: 0).coerceIn(0, 1)
                        if (Build.VERSION.SDK_INT >= 33) {
                            val component = ComponentName(
                                activity,
                                if (tile == 0) SkyfomTileService::class.java else SkyfomPauseTileService::class.java
                            )
                            val statusBarManager = activity.getSystemService(StatusBarManager::class.java)
                            // Without a StatusBarManager, false is sent so the Dart side still
                            // gets a reply.
                            if (statusBarManager == null) {
                                result.success(false)
                                return
                            }
                            // TileRequestCallback sends the reply on the main executor, so the
                            // return that follows skips the false reply.
                            ApiCompat.requestAddTileService(
                                statusBarManager,
                                component,
                                Icon.createWithResource(activity, R.drawable.ic_status),
                                activity.mainExecutor,
                                TileRequestCallback(activity, result)
                            )
                            return
                        }
                        result.success(false)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}
