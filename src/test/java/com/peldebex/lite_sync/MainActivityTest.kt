/*
 * Checks the splash delay and the permission, betterlog and bt_broadcast channels of a Robolectric
 * MainActivity, calling them through a DartReply. Looper time is advanced by hand to test the
 * two-second splash, and answerPermissionRequest plays the system's permission dialog.
 */
package com.peldebex.lite_sync

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.os.Build
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.util.Log
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun call(channel: String, method: String, args: Map<String, Any?>? = null) =
        DartReply().also { main.flutterEngine!!.dartExecutor.invokeMethod(channel, method, args, it) }

    @Test
    fun splashOpensMainActivityAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // At 1999 ms nothing has started; one more millisecond, two seconds in all, starts
        // MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun splashDestroyedBeforeTwoSecondsOpensNothing() {
        // Destroying the splash before the delay ends means nothing is started.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().destroy().get()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun requestLocationAnswersGrantedAtOnceWhenHeld() {
        // The permission is already held, so the answer is Granted and the system is never asked.
        shadowOf(main.application).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(MainActivity.Granted, call("permission", "requestLocation").value)
        assertNull(shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun requestLocationAsksTheSystemAndAnswersFromItsResult() {
        // Denied first, then granted, on the same activity. Each round asks the system with code
        // 1001 for coarse location only, a second request while one waits gives an error, and
        // answering settles the first reply.
        for ((granted, answer) in listOf(false to MainActivity.Denied, true to MainActivity.Granted)) {
            val reply = call("permission", "requestLocation")
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(1001, request.requestCode)
            assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION), request.requestedPermissions)
            assertEquals("Exception: should wait for existed request.", call("permission", "requestLocation").error)
            answerPermissionRequest(main, granted)
            assertEquals(answer, reply.value)
        }
        // The granted round left the permission held, so it is revoked to make the system be asked
        // again.
        shadowOf(main.application).denyPermissions(ACCESS_COARSE_LOCATION)
        val reply = call("permission", "requestLocation")
        // An answer with no data at all gives this error.
        answerPermissionRequest(main, null)
        assertEquals("Exception: grantResults  array is empty", reply.error)
    }

    @Test
    fun toSettingOpensTheAppDetails() {
        // Checks only that a reply came; the started intent is checked next.
        assertTrue(call("permission", "toSetting").replied)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + main.packageName, intent.dataString)
    }

    @Test
    fun betterlogGivesThePlatformVersionAndLogs() {
        assertEquals("Android " + Build.VERSION.RELEASE, call("betterlog", "getPlatformVersion").value)
        // The level number becomes the log entry's type.
        assertTrue(call("betterlog", "log", mapOf("tag" to "demo", "msg" to "hello", "level" to Log.WARN)).replied)
        val log = ShadowLog.getLogsForTag("demo").single()
        assertEquals(Log.WARN, log.type)
        assertEquals("hello", log.msg)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // Every channel answers notImplemented to a method it lacks.
        for (channel in listOf("permission", "betterlog", "peldebex/bt_broadcast")) {
            assertTrue(call(channel, "unknown").notImplemented)
        }
    }
}
