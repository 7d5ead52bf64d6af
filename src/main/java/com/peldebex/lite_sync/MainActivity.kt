/*
 * Hosts the Flutter app and exposes a "permission" method channel through which Dart can request
 * coarse location permission or open this app's system settings page. A location request that is
 * not already granted parks its channel result in pendingResults under LocationCode.
 * onRequestPermissionsResult later takes it out and answers with Granted (0) or Denied (1). A
 * second request made while one is still pending is rejected with an error.
 */
package com.peldebex.lite_sync

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {

    // Pending permission results, keyed by request code
    private val pendingResults = SparseArray<MethodChannel.Result>();

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Method names are matched ignoring case, so "RequestLocation" also works; any other name
        // gets notImplemented.
        MethodChannel(flutterEngine.dartExecutor, "permission").setMethodCallHandler { call, result ->
            when {
                "requestLocation".equals(call.method, ignoreCase = true) -> requestLocationPermission(result)
                "toSetting".equals(call.method, ignoreCase = true) -> {
                    // The result completes right after the settings screen is launched, without
                    // waiting for the user to come back.
                    val packageURI = Uri.parse("package:com.peldebex.lite_sync")
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                    startActivity(intent)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun requestLocationPermission(result: MethodChannel.Result) {
        val pendingResult: MethodChannel.Result?;
        // Only one location request may be outstanding, because a second put under the same code
        // would replace the first result, which then could never complete.
        synchronized(pendingResults){
            pendingResult = pendingResults[LocationCode]
        }
        if (pendingResult != null) {
            result.error("Exception", "should wait for existed request.", null)
            return
        }

        // When the permission is already held, the answer is sent at once and no dialog is shown.
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            result.success(Granted)
        } else {
            // The result is stored before the request is made so that the callback can find it.
            pendingResults.put(LocationCode, result)
            ActivityCompat.requestPermissions(this,arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), LocationCode);
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        synchronized(pendingResults){
            // Request codes with no stored result are ignored once super has handled them.
            val result = pendingResults[requestCode] ?: return
            pendingResults.remove(requestCode)
            // Only the first entry is read because exactly one permission is requested; an empty
            // array is reported to Dart as an error.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    result.success(Granted)
                } else {
                    result.success(Denied)
                }
            } else {
                result.error("Exception", "grantResults  array is empty", null);
            }
        }
    }

    companion object {
        val LocationCode = 1001
        val Granted = 0
        val Denied = 1
    }
}
