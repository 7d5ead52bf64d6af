// Stand-in for Flutter's method channels: calls and replies pass as plain objects, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

interface PluginRegistry {
    interface Registrar {
        fun messenger(): BinaryMessenger
        fun activity(): android.app.Activity?
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, unlike Flutter's MethodCall, which throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}
