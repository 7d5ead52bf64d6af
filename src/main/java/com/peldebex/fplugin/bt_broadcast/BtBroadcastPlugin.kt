/*
 * Exposes Bluetooth LE advertising and a few device checks to Flutter over the
 * "peldebex/bt_broadcast" method channel. registerWith creates one handler instance and stores the
 * host activity in a shared companion field, which the location and permission calls read.
 * startBroadcast hands work to a private handler thread. There, doStartBroadcast stops any earlier
 * advertisement, builds manufacturer data, and starts either an advertising set (API 26+) or a
 * legacy advertisement, and the asynchronous callbacks answer the Flutter result. The last
 * callback of each kind is kept so stopAllBroadcast can stop it, and advertising-set outcomes are
 * counted to decide when to fall back to the legacy API.
 */
package com.peldebex.fplugin.bt_broadcast

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.provider.Settings
import android.util.Log

import androidx.core.content.PermissionChecker

import com.peldebex.jingzhe.firecracker.util.BLEUtil
import com.peldebex.jingzhe.firecracker.util.Hex

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class BtBroadcastPlugin: MethodCallHandler {
  companion object {
    val TAG = "BtBroadcast"

    /**
     * Shared by every instance and null until registerWith runs; while null, isLocatingEnable,
     * toLocationPage and checkPermission all reply false.
     */
    var activity: Activity? = null

    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), "peldebex/bt_broadcast")
      channel.setMethodCallHandler(BtBroadcastPlugin())

      activity = registrar.activity()
    }
  }

  private val supportNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
  /**
   * Only ever grows; any success keeps the advertising-set path open no matter how many failures
   * follow.
   */
  private var newApiSuccessTimes = 0
  /**
   * Reset to zero on each success, so it counts failures since the last success; at 8 or more with
   * no success ever, doStartBroadcast falls back to the legacy API.
   */
  private var newApiFailTimes = 0
  private var adCallback: AdvertiseCallback? = null
  /**
   * The handler is assigned on the new thread once its looper is ready, so it stays null for a
   * short time after construction.
   */
  private var thread: Thread = object : HandlerThread("BtBroadcast") {
    override fun onLooperPrepared() {
      super.onLooperPrepared()
      handler = Handler(this.looper)
    }
  }
  private var handler: Handler? = null
  private var adCallbackSet: AdvertisingSetCallback? = null

  /**
   * Started in init, after all property initializers have run, so the handler = null initializer
   * cannot overwrite the handler set by onLooperPrepared.
   */
  init {
    thread.start()
  }

  /**
   * Method names match case-insensitively; any other name gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when {
      call.method.equals("enableBT", ignoreCase = true) ->
        enableBT(result)
      call.method.equals("supportNewApi", ignoreCase = true) ->
        result.success(supportNewApi)
      call.method.equals("newApiFailTimes", ignoreCase = true) ->
        result.success(newApiFailTimes)
      call.method.equals("newApiSuccessTimes", ignoreCase = true) ->
        result.success(newApiSuccessTimes)
      call.method.equals("systemVersionCode", ignoreCase = true) ->
        result.success(Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL)
      call.method.equals("startBroadcast", ignoreCase = true) ->
        startBroadcast(call, result)
      call.method.equals("stopBroadcast", ignoreCase = true) ->
        stopBroadcast(result)
      call.method.equals("isLocatingEnable", ignoreCase = true) -> {
        val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        result.success(
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            locationManager?.isLocationEnabled ?: false
          else {
            // Before API 28, location counts as on when any provider but the always enabled passive
            // one is enabled.
            val providers = locationManager?.getProviders(true)
            providers != null && providers.any { it != LocationManager.PASSIVE_PROVIDER }
          }
        )
      }
      // Replies true only when an activity exists and startActivity did not throw.
      call.method.equals("toLocationPage", ignoreCase = true) -> {
        try {
          activity?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
          result.success(activity != null)
        } catch (e: Exception) {
          result.success(false)
        }
      }
      call.method.equals("checkPermission", ignoreCase = true) -> {
        val context = activity
        when {
          context == null -> result.success(false)
          else -> {
            val permission = call.argument<String>("permission")
            when {
              // A null or empty permission name replies false without asking the system.
              permission == null || permission.isEmpty() -> result.success(false)
              else -> {
                result.success(
                  PermissionChecker.checkCallingOrSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED
                )
              }
            }
          }
        }
      }
      else -> result.notImplemented()
    }
  }

  private fun enableBT(result: Result) {
    val btAdapter = BluetoothAdapter.getDefaultAdapter()

    if (btAdapter == null) {
      result.success(false)
      return
    }

    // Replies whether the system took the enable request, without waiting for the adapter to turn on.
    result.success(btAdapter.enable())
  }

  /**
   * Posting to the handler thread runs stop-then-start sequences one after another, off the
   * caller's thread; if the looper is not ready yet, the work runs directly on the calling thread.
   */
  private fun startBroadcast(call: MethodCall, result: Result) {
    val threadHandler = handler
    if (threadHandler != null) {
      threadHandler.post{
        doStartBroadcast(call, result)
      }
    } else {
      doStartBroadcast(call, result)
    }
  }

  private fun doStartBroadcast(call: MethodCall, result: Result) {
    // Both byte arrays are required, while the remaining arguments are nullable and get defaults
    // where they are used.
    val payload = call.argument<ByteArray>("payload")!!
    val address = call.argument<ByteArray>("address")!!
    val debug = call.argument<Boolean>("debug") ?: false
    val useNewApi = call.argument<Boolean>("useNewApi") ?: false
    val timeout = call.argument<Int>("timeout")
    val intervalLevel = call.argument<Int>("intervalLevel")
    val txPowerLevel = call.argument<Int>("txPowerLevel")

    val btAdapter = BluetoothAdapter.getDefaultAdapter()

    if (btAdapter == null) {
      result.success(false)
      return
    }

    val btAdvertiser = btAdapter.bluetoothLeAdvertiser

    if (btAdvertiser == null) {
      result.success(false)
      return
    }

    // 停止所有已发出的广播
    stopAllBroadcast(btAdvertiser)

    // Sized for address, payload and five extra bytes; for example a 5-byte address and 16-byte
    // payload give 26 bytes, which BLEUtil.get_rf_payload fills.
    val data = ByteArray(address.size + payload.size + 2 + 3)
    BLEUtil.get_rf_payload(address, address.size, payload, payload.size, data, false)
    // the first two bytes hold the manufacturer id, low byte first
    val companyId = ((data[1].toInt() and 0xFF) shl 8) or (data[0].toInt() and 0xFF)
    // With the 26-byte example, bytes 0x34, 0x12 at the start give company id 0x1234 and the
    // remaining 24 bytes become the manufacturer data.
    val manufacturerData = data.copyOfRange(2, data.size)
    if (debug) Log.d(TAG, Hex.encodeHexStr(data))

    val broadcastData = AdvertiseData.Builder()
      .addManufacturerData(companyId, manufacturerData)
      .build()

    // The advertising-set path needs useNewApi, API 26+, and either at least one earlier success
    // or fewer than 8 failures; otherwise the legacy advertiser is used.
    when {
      (newApiSuccessTimes > 0 || newApiFailTimes < 8) && useNewApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
        val connectable = call.argument<Boolean?>("connectable")
        val scannable = call.argument<Boolean?>("scannable")
        // When the caller does not say, periodic advertising is turned on exactly when the adapter
        // reports support for it.
        val periodical = call.argument<Boolean?>("periodical") ?: btAdapter.isLePeriodicAdvertisingSupported
        val legacyMode = call.argument<Boolean?>("legacyMode")
        val interval = call.argument<Int?>("interval")
        val txPower = call.argument<Int?>("txPower")
        when {
          else -> {
            val adSetCallback = object : AdvertisingSetCallback() {
              override fun onAdvertisingSetStarted(
                advertisingSet: AdvertisingSet?,
                txP: Int,
                status: Int
              ) {
                // The result is answered here, from the callback, once the stack reports how the
                // start went.
                val success = status == AdvertisingSetCallback.ADVERTISE_SUCCESS
                if (debug) {
                  val log = "onAdvertisingSetStarted: " + Hex.encodeHexStr(data) + ", txPower: " + txP + ", status: " + status + ", set: " + advertisingSet + ", release: " + Build.VERSION.RELEASE + ", incremental: " + Build.VERSION.INCREMENTAL + ", codeName: " + Build.VERSION.CODENAME
                  if (success) Log.d(TAG, log) else Log.e(TAG, log)
                }
                // A failure only increments the counter, while a success also clears the failure
                // count.
                if (!success)
                  newApiFailTimes++
                else {
                  newApiSuccessTimes++
                  newApiFailTimes = 0
                }
                result.success(success)
              }

              override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
                if (debug) {
                  Log.d(
                    TAG,
                    "onAdvertisingSetStopped: " + Hex.encodeHexStr(data) + ", set: " + advertisingSet + "."
                  )
                }
              }
            }

            // Defaults are extended (non-legacy), non-connectable, scannable, minimum interval and
            // high transmit power; the interval comes from intervalLevel.
            val builder = AdvertisingSetParameters.Builder()
            builder.setLegacyMode(legacyMode ?: false)
            builder.setConnectable(connectable ?: false)
            builder.setScannable(scannable ?: true)
            builder.setInterval(intervalLevel ?: AdvertisingSetParameters.INTERVAL_MIN)
            builder.setTxPowerLevel(txPower ?: AdvertisingSetParameters.TX_POWER_HIGH)

            val param = builder.build()
            // An explicit interval argument replaces the built interval through
            // setPrivateInterval, which returns the unchanged parameters if the replacement does
            // not take.
            val effectiveParam: AdvertisingSetParameters =
              when (interval) {
                null -> param
                else -> setPrivateInterval(debug, param, interval)
              }
            if (debug) Log.d(TAG, "advertise parameters: $effectiveParam.")
            // Used only when periodical is true; the periodic data is the same manufacturer data
            // as the main advertisement.
            val periodicParam = PeriodicAdvertisingParameters.Builder()
              .setInterval(80)
              .setIncludeTxPower(true)
              .build()

            // 发起广播
            btAdvertiser.startAdvertisingSet(
              effectiveParam,
              broadcastData,
              null,
              if (periodical) periodicParam else null,
              if (periodical) broadcastData else null,
              (timeout ?: 0) / 10, /* units of 10 ms */
              0,
              adSetCallback
            )
            // Kept so that the next start or a stopBroadcast can stop this set.
            adCallbackSet = adSetCallback
          }
        }

      }
      else -> {
        // Both outcomes reply to the Flutter result, so the legacy path answers exactly once per
        // callback.
        val cb = object: AdvertiseCallback() {
          override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "Failed start advertise: " + Hex.encodeHexStr(data))
            result.success(false)
          }

          override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            result.success(true)
          }
        }

        // 发起广播
        btAdvertiser.startAdvertising(
          AdvertiseSettings.Builder()
            .setAdvertiseMode(intervalLevel ?: AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(timeout ?: 0)
            .setTxPowerLevel(txPowerLevel ?: AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build(),
          broadcastData,
          cb
        )
        // Kept so that stopAllBroadcast can pass the same callback object to stopAdvertising.
        adCallback = cb
      }
    }
  }

  /**
   * 设置私有广播间隔<p>
   * @param debug 日志是否开启
   * @param param 广播参数
   * @param interval 广播间隔
   */
  private fun setPrivateInterval(debug: Boolean, param: AdvertisingSetParameters, interval: Int): AdvertisingSetParameters {
    // Works on a copy: the parameters are written to a parcel, patched, and read back into a new
    // object, so the original is untouched and can be returned on any failure.
    return try {
      // overwrite the interval inside the parcelled parameters, then read them back
      val parcel = Parcel.obtain()
      param.writeToParcel(parcel, 0)
      // Steps back 8 bytes from the end of the written data and overwrites the int there; this
      // depends on the layout written by writeToParcel.
      parcel.setDataPosition(parcel.dataPosition()-8)
      parcel.writeInt(interval)
      // Rewinds to the start so createFromParcel reads all the fields, including the patched one.
      parcel.setDataPosition(0)
      val readBack = AdvertisingSetParameters.CREATOR.createFromParcel(parcel)
      parcel.recycle()
      // The read-back check catches a layout where the patched position does not hold the
      // interval; the original parameters are then kept.
      if (readBack.interval != interval) {
        Log.e(TAG, "setPrivateInterval failed, parcel may changed.")
        param
      } else readBack
    } catch (th: Throwable) {
      if (debug) {
        Log.e(TAG, "setPrivateInterval error: ", th)
      }
      param
    }
  }

  /**
   * Replies true once the stop calls are made, even when nothing was advertising.
   */
  private fun stopBroadcast(result: Result) {
    val btAdapter = BluetoothAdapter.getDefaultAdapter()

    if (btAdapter == null) {
      result.success(false)
      return
    }

    val btAdvertiser = btAdapter.bluetoothLeAdvertiser

    if (btAdvertiser == null) {
      result.success(false)
      return
    }

    // 停止所有已发出的广播
    stopAllBroadcast(btAdvertiser)
    result.success(true)
  }

  /**
   * Stops the legacy advertisement and the advertising set, whichever were started, and clears
   * both fields, so a second call does nothing.
   */
  private fun stopAllBroadcast(advertiser: BluetoothLeAdvertiser) {
    val callback = adCallback
    when {
      callback != null -> {
        advertiser.stopAdvertising(callback)
      }
      else -> {}
    }
    adCallback = null
    // The advertising-set field is only read and cleared on API 26+, the only versions where it
    // can be set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val advertisingSetCallback = adCallbackSet
      when {
        advertisingSetCallback != null -> {
          advertiser.stopAdvertisingSet(advertisingSetCallback)
        }
        else -> {}
      }
      adCallbackSet = null
    }
  }
}
