/*
 * Adapts a two-argument function callback to MainActivity.reportResult, passing stage and value
 * through unchanged.
 */
package app.platform

import com.branovik.branovik.MainActivity

class StageListener(val activity: MainActivity, val mode: Int) : (String, String?) -> Unit {
    override fun invoke(stage: String, value: String?) {
        activity.reportResult(stage, value)
    }
}
