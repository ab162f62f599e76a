// Stand-in for the Xray core (xraycore.Xraycore), a native library bound for Java that no registry
// serves. It moves no traffic: start checks and keeps the config, and the delay checks time a real
// TCP connection to the server that the config's outbound tagged "proxy" names.
package xraycore

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/** Called by the core for each socket of its own, so that it bypasses the tunnel. */
interface Protector {
    fun protect(fd: Long): Boolean
}

/** Receives the core's log lines. */
interface LogListener {
    fun onLog(line: String)
}

object Xraycore {
    @Volatile private var running: JSONObject? = null
    @Volatile private var logListener: LogListener? = null

    fun version(): String = "stand-in 1.0"

    // No files are read and no socket of this stand-in enters a tunnel, so these are only taken.
    fun setWorkDir(dir: String) {}

    fun setAssetPath(path: String) {}

    fun setProtector(protector: Protector?) {}

    fun setLogListener(listener: LogListener?) {
        logListener = listener
    }

    /** Bad JSON or a config without outbounds throws. */
    fun start(config: String, fd: Long) {
        val parsed = JSONObject(config)
        val outbounds = parsed.optJSONArray("outbounds")
        require(outbounds != null && outbounds.length() > 0) { "config has no outbounds" }
        running = parsed
        logListener?.onLog("core started on fd $fd with ${outbounds.length()} outbound(s)")
    }

    fun stop() {
        running = null
        logListener?.onLog("core stopped")
    }

    /** The time to reach the running config's server, in ms; throws when it can't be reached. */
    fun verify(urls: String, timeoutMs: Long): Long =
        connect(running ?: throw IllegalStateException("core not started"), timeoutMs.toInt())

    fun measureDelay(config: String, url: String, timeout: Int): Long = connect(JSONObject(config), timeout)

    private fun connect(config: JSONObject, timeout: Int): Long {
        val outbounds = config.getJSONArray("outbounds")
        val proxy = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .first { it.optString("tag") == "proxy" }
        val settings = proxy.getJSONObject("settings")
        val server = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
        val started = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), timeout) }
        return (System.nanoTime() - started) / 1_000_000
    }
}
