/*
 * Runs one slow channel request off the main thread. It computes the value, then hands it to the
 * activity's handler wrapped in a ResultRunnable, so the reply is sent on the main thread.
 */
package app.platform

import app.dispatch.ResultRunnable
import com.branovik.branovik.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * Mode 0 answers the geo folder, any other mode the launchable apps; the answer is posted to the main
 * thread.
 */
class BackgroundTask(val activity: MainActivity, val result: MethodChannel.Result, val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        val value = when (mode) {
            0 -> GeoAssets.extractGeoAssets(activity)
            else -> activity.launchableApps
        }
        activity.handler.post(ResultRunnable(result, value, mode))
        // The value leaves only through the post, never through this return.
        return Unit
    }
}
