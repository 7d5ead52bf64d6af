/*
 * Flutter plugin on the "betterlog" channel that writes Dart log calls to Android's Log.println
 * and reports the platform version. Both registration paths, onAttachedToEngine and the static
 * registerWith, install a new BetterlogPlugin instance as the handler. No state is kept, so
 * detaching has nothing to release.
 */
package com.peldebex.tools.betterlog

import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class BetterlogPlugin : FlutterPlugin , MethodCallHandler {
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "betterlog")
        channel.setMethodCallHandler(BetterlogPlugin())
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "getPlatformVersion" -> result.success("Android " + Build.VERSION.RELEASE)
            call.method == "log" -> {
                // A missing tag or msg becomes an empty string, but level is required: if it is
                // absent, !! throws. It is read as Number and converted with toInt, then passed
                // unchecked as the Log priority (for example 3 is Log.DEBUG).
                val tag = call.argument<String>("tag") ?: ""
                val msg = call.argument<String>("msg") ?: ""
                val level = call.argument<Number>("level")!!.toInt()
                Log.println(level,tag,msg)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val channel = MethodChannel(registrar.messenger(), "betterlog")
            channel.setMethodCallHandler(BetterlogPlugin())
        }
    }
}
