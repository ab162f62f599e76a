// Stand-in for the Flutter embedding's channels, which no registry here serves. There is no codec and
// no Dart: the messenger keeps the handlers registered for each channel name, and the Dart side (the
// start command, the tests) calls them through send and listen.
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        methodHandlers[channel] = handler
    }

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler) {
        streamHandlers[channel] = handler
    }

    /** A call from the Dart side: handed to the channel's handler, which answers on reply. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        methodHandlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }

    /** The Dart side listening on an event channel: events reach sink. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, sink)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here; Flutter's MethodCall.argument throws
     * ClassCastException for them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMethodCallHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) = messenger.setStreamHandler(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    /**
     * Only success here; Flutter's EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
