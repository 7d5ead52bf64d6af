// Stand-in for the engine's messenger: it keeps each channel's handler and lets the Dart side's
// stand-in (the console, the tests) call a method on a channel by name.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
