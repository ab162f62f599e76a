/*
 * Defers one of two zero-argument jobs until invoke is called. Case 0 forwards its captured values
 * to gz0.a. Case 1 measures a delay with Xraycore and posts the outcome through the activity's
 * handler, so the MethodChannel reply is sent from that handler's thread.
 */
package app.dispatch

import android.util.Log

import com.branovik.branovik.MainActivity

import io.flutter.plugin.common.MethodChannel

import java.io.File

import org.json.JSONObject

import xraycore.Xraycore

import yads.gz0
import yads.kz0
import yads.xz1

class PingSupplier private constructor(
    private val arg0: Any?,
    private val arg1: String,
    private val arg2: Any?,
    private val arg3: Int,
    private val arg4: Any?,
    private val caseIndex: Int
) : () -> Any? {
    /**
     * Case 1: arg1 is the config JSON text, arg2 the URL and arg3 the timeout; all go straight to
     * measureDelay.
     */
    constructor(arg0: MainActivity, arg1: String, arg2: String, arg3: Int, arg4: MethodChannel.Result) :
        this(arg0, arg1, arg2, arg3, arg4, 1)

    /**
     * Sets caseIndex 0. The String comes last in this signature but is stored as arg1, which case
     * 0 passes last to gz0.a.
     */
    constructor(arg0: kz0, arg2: JSONObject, arg3: Int, arg4: xz1, arg1: String) :
        this(arg0, arg1, arg2, arg3, arg4, 0)

    override fun invoke(): Any? {
        return when (caseIndex) {
            0 -> gz0.a(arg0 as kz0, arg2 as JSONObject, arg3, arg4 as xz1, arg1)
            else -> {
                val activity = arg0 as MainActivity
                val url = arg2 as String
                val result = arg4 as MethodChannel.Result
                // Measures the delay with the core; -1 signals a failed measurement.
                val pingResult: Long = try {
                    // On every call, the directory under filesDir is created if needed before the
                    // core is pointed at it.
                    val workDir = File(activity.filesDir, "cottendns")
                    workDir.mkdirs()
                    Xraycore.setWorkDir(workDir.absolutePath)
                    Xraycore.measureDelay(arg1, url, arg3)
                } catch (e: Throwable) {
                    // Catching Throwable rather than Exception means every call still posts a
                    // reply, carrying -1 on failure.
                    Log.w("AppBridge", "ping: " + e)
                    -1L
                }
                // The reply is not sent here. It is wrapped in a ResultRunnable with case 1 and
                // run later by the activity's handler.
                activity.handler.post(
                    ResultRunnable(result, pingResult, 1)
                )
                Unit
            }
        }
    }
}
