// Stand-in for the Flutter embedding's shim: hands a plugin of the older kind a Registrar
// with the engine's messenger and the activity that runs it.
package io.flutter.embedding.engine.plugins.shim

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.PluginRegistry

class ShimPluginRegistry(private val flutterEngine: FlutterEngine) {
    /**
     * Ignores pluginKey; Flutter's throws when a key is reused.
     */
    fun registrarFor(pluginKey: String): PluginRegistry.Registrar = object : PluginRegistry.Registrar {
        override fun messenger() = flutterEngine.dartExecutor
        override fun activity() = flutterEngine.context as? Activity
    }
}
