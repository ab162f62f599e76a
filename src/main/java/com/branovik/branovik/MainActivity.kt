/*
 * Hosts the Flutter UI and bridges it to a VPN service. configureFlutterEngine registers two
 * method channels, each handled by a ChannelHandler bound to this activity, and an event channel
 * whose sink is kept in callback so reportResult can push status maps to Dart. After VPN consent,
 * onActivityResult takes the stored pendingConfig, may ask for notification permission, then calls
 * startVpn, which hands config, remark and splitApps to the service in an intent. On Android 13
 * and later, onCreate applies a language saved on the Dart side as the per-app locale.
 */
package com.branovik.branovik

import android.Manifest
import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.dispatch.IndexedFunction
import app.dispatch.AppLabelFunction

import app.platform.ChannelHandler
import app.platform.StageListener

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterActivity() {

    /**
     * Set while Dart listens on the status channel and cleared on cancel; while it is null,
     * reportResult drops events.
     */
    var callback: EventChannel.EventSink? = null
    /**
     * Config waiting for the VPN consent result; onActivityResult reads it once and clears it.
     */
    var pendingConfig: String? = null
    /**
     * Main-looper handler; reportResult posts through it so the event sink is always called on the
     * main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Sent with every start intent as the remark extra.
     */
    var remark: String = "SKYFOM"
    var splitApps: ArrayList<String> = arrayListOf()

    val permissionRequested = AtomicBoolean(false)
    val stopRequested = AtomicBoolean(false)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, LOCALE_CHANNEL).setMethodCallHandler(ChannelHandler(this, 0))
        MethodChannel(messenger, VPN_CHANNEL).setMethodCallHandler(ChannelHandler(this, 1))
        EventChannel(messenger, STATUS_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                callback = events
            }

            override fun onCancel(arguments: Any?) {
                callback = null
            }
        })
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        // The Flutter shared_preferences plugin stores Dart keys in this file with a "flutter."
        // prefix, so this reads the Dart key ui_language.
        val saved = getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        ).getString("flutter.ui_language", null)
        if (saved.isNullOrBlank()) {
            return
        }

        val localeManager = getSystemService(LocaleManager::class.java) ?: return
        // A locale already set for the app takes precedence; the saved tag is applied only while
        // the list is empty.
        if (!localeManager.applicationLocales.isEmpty) {
            return
        }

        // A saved tag such as "ru" gives a list with one locale.
        localeManager.applicationLocales = LocaleList.forLanguageTags(saved)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            // grantResults can be empty if the request was interrupted, so index 0 is read only
            // after the size check; the outcome is only logged.
            Log.i("SkyfomBridge", "Разрешение на уведомления: ${if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) "выдано" else "отклонено"}")
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun reportResult(label: String, detail: String?) {
        // Each event is a map with keys status and detail, and detail may be null.
        handler.post { callback?.success(mapOf("status" to label, "detail" to detail)) }
    }

    fun startVpn(config: String) {
        // The listener is assigned before the start intent goes out, so it is in place when the
        // service reports stages.
        SkyfomVpnService.listener = StageListener(this, 0)
        val intent = Intent(this, SkyfomVpnService::class.java).apply {
            action = SkyfomVpnService.ACTION_START
            putExtra(SkyfomVpnService.EXTRA_CONFIG, config)
            putExtra(SkyfomVpnService.EXTRA_REMARK, remark)
            putStringArrayListExtra(SkyfomVpnService.EXTRA_SPLIT_APPS, splitApps)
        }
        // From Android O, startForegroundService is required, and the service must then call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    @Suppress("DEPRECATION")
    val launchableApps: List<*>
        get() {
            val pm = packageManager
            val launcherIntent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
            val launchable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                pm.queryIntentActivities(launcherIntent, 0)
            }
            val launchableNames = launchable.asSequence().map(IndexedFunction(27))

            // distinct keeps the first of equal mapped values, so duplicates appear once.
            val packageNames = launchableNames.distinct()
            val notOwn = AppLabelFunction(2, this)
            // Keeps values for which notOwn returns true, then maps each; the sort below expects
            // maps with a String label.
            val apps = packageNames.filter { notOwn(it) as Boolean }.map(AppLabelFunction(3, pm))

            // Case-insensitive, so "alpha" sorts before "Beta".
            val sorted = apps.sortedWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { (it as Map<*, *>)["label"] as String }
            )
            return sorted.toList()
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_VPN_PERMISSION) {
            // Reset first so a later permission request is not blocked.
            permissionRequested.set(false)
            val config = pendingConfig
            // Cleared before the result is checked, so a denial leaves no stale config.
            pendingConfig = null
            if (resultCode == Activity.RESULT_OK && config != null) {
                // На Android 13+ уведомлениям сервиса нужно отдельное разрешение
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The request is asynchronous; its answer arrives in
                    // onRequestPermissionsResult, and startVpn runs at once without waiting.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        REQUEST_POST_NOTIFICATIONS
                    )
                }
                startVpn(config)
            } else {
                // Reached both on denial and when no config was pending.
                reportResult("error", getString(R.string.vpn_permission_denied))
            }
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val LOCALE_CHANNEL = "com.branovik.branovik/locale"
        const val VPN_CHANNEL = "com.branovik.branovik/vpn"
        const val STATUS_CHANNEL = "com.branovik.branovik/status"

        /**
         * These codes route results in onActivityResult and onRequestPermissionsResult, so they
         * must differ.
         */
        const val REQUEST_VPN_PERMISSION = 24001
        const val REQUEST_POST_NOTIFICATIONS = 24002
    }
}
