package com.branovik.branovik

import D.c_2

import L3.l_2
import L3.n

import O.m_2

import T2.d_2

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
import androidx.recyclerview.widget.s_2

import d3.h_2

import app.dispatch.IndexedFunction
import app.dispatch.AppLabelFunction

import app.vpn.ServiceListener

import io.flutter.plugin.editing.i_2

import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : d_2() {

    var callback: h_2? = null
    var pendingConfig: String? = null
    val handler = Handler(Looper.getMainLooper())
    var remark: String = "SKYFOM"
    var splitApps: ArrayList<String> = arrayListOf()

    val permissionRequested = AtomicBoolean(false)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Per-app locales through LocaleManager exist only on Android 13 and later, so older
        // versions keep the system language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val saved = getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        ).getString("flutter.ui_language", null)
        if (saved.isNullOrBlank()) {
            return
        }

        val localeManager = getSystemService(LocaleManager::class.java) ?: return
        // The saved language is applied only when no app locale is set yet, so an existing per-app
        // choice is never overwritten.
        if (!localeManager.applicationLocales.isEmpty) {
            return
        }

        // Accepts a comma-separated list of tags, for example "ru" or "ru,en".
        localeManager.applicationLocales = LocaleList.forLanguageTags(saved)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            // An empty grantResults array is reported as denied.
            Log.i("SkyfomBridge", "Разрешение на уведомления: ${if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) "выдано" else "отклонено"}")
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun reportResult(label: String, detail: String) {
        // Posting to the main looper lets this be called from any thread.
        handler.post(m_2(this, label, detail, 16))
    }

    fun startVpn(config: String) {
        // The listener is set before the service starts so it can report back. It is a single
        // shared slot, so the latest start replaces any earlier listener.
        SkyfomVpnService.listener = ServiceListener(this, 0)
        val intent = Intent(this, SkyfomVpnService::class.java).apply {
            action = "com.branovik.START"
            putExtra("config", config)
            putExtra("remark", remark)
            putStringArrayListExtra("splitApps", splitApps)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i_2.x(this, intent)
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
                pm.queryIntentActivities(launcherIntent, c_2.e())
            } else {
                pm.queryIntentActivities(launcherIntent, 0)
            }
            val ip = l_2.I(q3.m_2.V(launchable), IndexedFunction(27))

            val packageNames = B3.i_2(ip, 1, n(1))
            val apps = l_2.I(l_2.F(packageNames, AppLabelFunction(2, this)), AppLabelFunction(3, pm))

            val sorted = B3.i_2(
                apps,
                3,
                s_2(4)
            )
            return l_2.M(sorted)
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_VPN_PERMISSION) {
            // Clearing the flag allows a later consent request after this one has been answered.
            permissionRequested.set(false)
            val config = pendingConfig
            // The config is taken and cleared before the result is checked, so a denied or
            // repeated result never starts it.
            pendingConfig = null
            if (resultCode == Activity.RESULT_OK && config != null) {
                // На Android 13+ уведомлениям сервиса нужно отдельное разрешение
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // This request does not block. The VPN starts at once, and the answer is only
                    // logged.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        REQUEST_POST_NOTIFICATIONS
                    )
                }
                startVpn(config)
            } else {
                reportResult("error", getString(R.string.vpn_permission_denied))
            }
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val NONE = 0

        /**
         * Codes not matched here go to the superclass, so they must stay distinct.
         */
        private const val REQUEST_VPN_PERMISSION = 24001
        private const val REQUEST_POST_NOTIFICATIONS = 24002
    }
}
