/*
 * Puts a service in the foreground under SkyfomVpnService's notification ID, so later posts under
 * that ID replace the notification.
 */
package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import com.branovik.branovik.SkyfomVpnService

object ForegroundCompat {
    /**
     * API 29+: goes foreground under the service types that the manifest declares.
     */
    fun start(service: Service, notification: Notification) {
        // This three-argument overload needs API 29.
        service.startForeground(SkyfomVpnService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
    }
}
