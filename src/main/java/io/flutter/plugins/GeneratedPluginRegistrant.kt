/*
 * Attaches the app's two plugins to an engine. Betterlog goes into the engine's plugin list, which
 * attaches it at once. The Bluetooth broadcast plugin registers through a shim registrar that
 * gives it the engine's messenger and activity.
 */
package io.flutter.plugins

import com.peldebex.fplugin.bt_broadcast.BtBroadcastPlugin
import com.peldebex.tools.betterlog.BetterlogPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry

/**
 * Registers the plugins that the app uses with the engine, as Flutter's tools generate it.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        val shimPluginRegistry = ShimPluginRegistry(flutterEngine)
        flutterEngine.plugins.add(BetterlogPlugin())
        BtBroadcastPlugin.registerWith(shimPluginRegistry.registrarFor("com.peldebex.fplugin.bt_broadcast.BtBroadcastPlugin"))
    }
}
