/*
 * Drives the Bluetooth broadcast plugin of a Robolectric MainActivity through its
 * "peldebex/bt_broadcast" channel, with a DartReply playing the Dart side, and checks the results
 * against Robolectric's shadows. Calls that reply from a later callback are awaited, which idles
 * the main looper; the others are read at once. BLEUtil's framing is checked directly and then as
 * the advertised manufacturer data. A shadow whose Bluetooth service can be switched off drives
 * the new API's failure count.
 */
package com.peldebex.fplugin.bt_broadcast

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.bluetooth.BluetoothAdapter
import android.bluetooth.IBluetoothGatt
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.peldebex.jingzhe.firecracker.util.BLEUtil
import com.peldebex.jingzhe.firecracker.util.Hex
import com.peldebex.lite_sync.DartReply
import com.peldebex.lite_sync.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BtBroadcastPluginTest {
    /**
     * Built on first use, after whatever shadow setup a test does before its first call.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val address = byteArrayOf(0xa1.toByte(), 0xb2.toByte(), 0xc3.toByte(), 0xd4.toByte(), 0xe5.toByte())
    /**
     * Bytes 0x00, 0x11 and so on up to 0xff, since 15 * 0x11 = 0xff.
     */
    private val payload = ByteArray(16) { (it * 0x11).toByte() }

    /**
     * Does not wait; a value read without await is there only if the plugin replied during the
     * call.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) =
        DartReply().also { main.flutterEngine!!.dartExecutor.invokeMethod("peldebex/bt_broadcast", method, args, it) }

    private fun advertiser() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser)

    @Test
    fun bleUtilFramesAndWhitensForChannel37() {
        val address = "12345".toByteArray()
        val payload = "6789".toByteArray()
        // 5 + 4 bytes, plus 3 of preamble and 2 of CRC.
        val raw = ByteArray(14)
        BLEUtil.get_rf_payload(address, 5, payload, 4, raw, true)
        // preamble, address, payload and the CRC-16 of "123456789", each byte bit-reversed
        val frame = byteArrayOf(0x71, 0x0F, 0x55) + address + payload + byteArrayOf(0x29, 0xB1.toByte())
        assertArrayEquals(frame.map { (Integer.reverse(it.toInt() and 0xFF) ushr 24).toByte() }.toByteArray(), raw)
        val whitened = ByteArray(14)
        BLEUtil.get_rf_payload(address, 5, payload, 4, whitened, false)
        // XOR of raw and whitened leaves only the whitening bytes, so this pins the sequence from
        // DATA_OFFSET on.
        val difference = ByteArray(14) { (raw[it].toInt() xor whitened[it].toInt()).toByte() }
        assertEquals("77f8e346e9abd09e5333d8ba9808", Hex.encodeHexStr(difference))
    }

    @Test
    fun legacyBroadcastAdvertisesBleUtilsFrame() {
        // The adapter starts off; enableBT answers true and turns it on.
        assertEquals(false, BluetoothAdapter.getDefaultAdapter().isEnabled)
        assertEquals(true, call("enableBT").value)
        assertEquals(true, BluetoothAdapter.getDefaultAdapter().isEnabled)
        assertEquals(true, call("startBroadcast", mapOf("address" to address, "payload" to payload)).await().value)
        val data = ByteArray(26)
        BLEUtil.get_rf_payload(address, 5, payload, 16, data, false)
        // The frame's first two bytes, read little-endian, are the company id, and the other 24
        // must be its manufacturer data, since DATA_OFFSET points at the company id.
        val companyId = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
        assertArrayEquals(data.copyOfRange(2, 26), advertiser().lastAdvertisingData.manufacturerSpecificData[companyId])
        // One legacy advertisement is running; stopBroadcast removes it.
        assertEquals(1, advertiser().advertisementRequestCount)
        assertEquals(true, call("stopBroadcast").value)
        assertEquals(0, advertiser().advertisementRequestCount)
        // A 20-byte payload is answered with false.
        assertEquals(false, call("startBroadcast", mapOf("address" to address, "payload" to ByteArray(20))).await().value)
    }

    @Test
    fun withoutBluetoothTheBroadcastCallsAnswerFalse() {
        // With no Bluetooth support, all three calls answer false rather than an error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(false, call("enableBT").value)
        assertEquals(false, call("startBroadcast", mapOf("address" to address, "payload" to payload)).await().value)
        assertEquals(false, call("stopBroadcast").value)
    }

    @Test
    fun newApiStartsAnAdvertisingSetAndCountsTheSuccess() {
        call("enableBT")
        val args = mapOf("address" to address, "payload" to payload, "useNewApi" to true)
        // useNewApi starts an advertising set instead, and its success shows in
        // newApiSuccessTimes.
        assertEquals(true, call("startBroadcast", args).await().value)
        assertEquals(1, call("newApiSuccessTimes").value)
        assertEquals(1, advertiser().advertisingSetRequestCount)
        assertEquals(true, call("stopBroadcast").await().value)
        assertEquals(0, advertiser().advertisingSetRequestCount)
    }

    @Test
    fun systemQueriesAndSettingsPages() {
        assertEquals(true, call("supportNewApi").value)
        assertEquals(Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL, call("systemVersionCode").value)
        val locationManager = shadowOf(main.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(true)
        assertEquals(true, call("isLocatingEnable").value)
        locationManager.setLocationEnabled(false)
        assertEquals(false, call("isLocatingEnable").value)
        // Before API 28 location is off when GPS and network are; the passive provider stays enabled.
        locationManager.setLocationEnabled(true)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // SDK_INT is set to 27 by reflection to take the pre-28 path. It is restored in finally,
        // so the rest of the test sees the real value even if the assertion fails.
        val sdk = Build.VERSION.SDK_INT
        try {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
            assertEquals(false, call("isLocatingEnable").value)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // toLocationPage answers true and opens the location settings.
        assertEquals(true, call("toLocationPage").value)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun checkPermissionAnswersWhetherTheAppHoldsIt() {
        shadowOf(main.application).grantPermissions(BLUETOOTH_ADVERTISE)
        assertEquals(true, call("checkPermission", mapOf("permission" to BLUETOOTH_ADVERTISE)).value)
        assertEquals(false, call("checkPermission", mapOf("permission" to ACCESS_COARSE_LOCATION)).value)
        // An empty name and a missing argument both answer false.
        assertEquals(false, call("checkPermission", mapOf("permission" to "")).value)
        assertEquals(false, call("checkPermission").value)
    }

    @Test
    @Config(shadows = [ShadowFailingAdapter::class])
    fun newApiFailuresCountAndEightOfThemTurnToTheLegacyPath() {
        call("enableBT")
        val args = mapOf("address" to address, "payload" to payload, "useNewApi" to true, "periodical" to false)
        // While failing, getBluetoothGatt gives null, so every new-API start answers false and
        // adds one to newApiFailTimes. After eight failures the next start succeeds on the legacy
        // path: newApiSuccessTimes stays 0 and one legacy advertisement is counted.
        ShadowFailingAdapter.failing = true
        for (times in 1..8) {
            assertEquals(false, call("startBroadcast", args).await().value)
            assertEquals(times, call("newApiFailTimes").value)
        }
        ShadowFailingAdapter.failing = false
        assertEquals(true, call("startBroadcast", args).await().value)
        assertEquals(0, call("newApiSuccessTimes").value)
        assertEquals(1, advertiser().advertisementRequestCount)
    }
}

/** Test-only: an adapter whose Bluetooth service is gone while [failing], so advertising starts fail. */
@Implements(BluetoothAdapter::class)
class ShadowFailingAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun getBluetoothGatt(): IBluetoothGatt? = if (failing) null else super.getBluetoothGatt()

    companion object {
        // Static and shared by every adapter; the test sets it and then sets it back.
        @Volatile var failing = false
    }
}
