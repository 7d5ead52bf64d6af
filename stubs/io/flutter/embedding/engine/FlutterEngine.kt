// Stand-in for the Flutter engine: it holds the channels' messenger and the attached plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

/**
 * Starts no native engine, unlike Flutter's.
 */
class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(this)
}
