package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundCompat {
    /**
     * API 29+: goes foreground under the service types that the manifest declares, with the
     * notification id that SkyfomVpnService uses.
     */
    fun start(service: Service, notification: Notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
    }
}
