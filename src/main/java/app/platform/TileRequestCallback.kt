/*
 * Receives the system's answer to a tile-add request and turns it into a channel reply; the two
 * success codes hand the reply to SwitchRunnable case 16 instead of answering here.
 */
package app.platform

import android.app.StatusBarManager
import app.dispatch.SwitchRunnable
import com.branovik.branovik.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.function.Consumer

/**
 * Answers true when the system added the tile or had it already, false for any other answer.
 */
class TileRequestCallback(val activity: MainActivity, val result: MethodChannel.Result) : Consumer<Int> {
    override fun accept(answer: Int) {
        when (answer) {
            // A tile that was already added counts as success, so asking twice answers the same as
            // asking once.
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED,
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> SwitchRunnable(16, result).run()
            else -> result.success(false)
        }
    }
}
