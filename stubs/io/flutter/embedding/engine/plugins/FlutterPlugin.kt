// Stand-in for the Flutter embedding's plugin interface and the engine's plugin list.
package io.flutter.embedding.engine.plugins

import io.flutter.embedding.engine.FlutterEngine

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val flutterEngine: FlutterEngine)
}

class PluginRegistry(private val flutterEngine: FlutterEngine) {
    fun add(plugin: FlutterPlugin) = plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(flutterEngine))
}
