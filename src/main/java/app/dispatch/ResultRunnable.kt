/*
 * Carries one channel reply across threads: a worker builds it, and the main thread's run delivers
 * it.
 */
package app.dispatch

import io.flutter.plugin.common.MethodChannel

// Answers the captured Result with the captured value; posted to the main thread by the background jobs.
class ResultRunnable(
    private val result: MethodChannel.Result,
    private val value: Any?,
    private val caseIndex: Int
) : Runnable {
    override fun run() {
        // Only success is ever called, so an error reaches Dart only as a value inside the reply.
        result.success(value)
    }
}
