// Stand-in for Flutter's method channels (not served): the messenger keeps each channel's
// handler, and send is the Dart side's call on a channel.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** What the Dart side does: sends [call] to [channel], to be answered through [result]. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers.getValue(channel).onMethodCall(call, result)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun interface Result {
        fun success(result: Any?)

        /**
         * Here error becomes success(Exception); in Flutter error is a separate method.
         */
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success(Exception("$errorCode: $errorMessage"))
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMethodCallHandler(name, handler)
}
