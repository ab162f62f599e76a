/*
 * Receives the core's log lines through its LogListener callback.
 */
package platform

import android.util.Log
import com.branovik.branovik.SkyfomVpnService
import xraycore.LogListener

/**
 * Sends each line of the core's log to the Android log and to SkyfomVpnService.logSink.
 */
class CoreLogForwarder : LogListener {
    override fun onLog(line: String) {
        Log.i("XrayCore", line)
        // With no logSink set, only the Android log gets the line.
        SkyfomVpnService.logSink?.invoke(line)
    }
}
