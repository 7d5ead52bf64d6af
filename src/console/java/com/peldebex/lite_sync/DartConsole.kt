// Stands in for the app's Dart side, which is not in this repository: launches the app under
// Robolectric as Android does, then calls the Flutter channels with the lines read from standard
// input and prints each reply. Start it with: mvn -q test-compile exec:java@console
package com.peldebex.lite_sync

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** A reply from a channel, as the Dart side receives it; printed as it comes when [print] is set. */
class DartReply(private val print: Boolean = false) : MethodChannel.Result {
    /**
     * Counted down by the first of the three callbacks; later replies still set their field and
     * print.
     */
    private val latch = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var error: String? = null
    @Volatile var notImplemented = false
    val replied get() = latch.count == 0L

    /**
     * Each callback sets its field before calling this, so a waiter released by the latch sees the
     * field.
     */
    private fun reply() {
        latch.countDown()
        if (print) println(this)
    }

    override fun success(result: Any?) { value = result; reply() }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = "$errorCode: $errorMessage"; reply() }
    override fun notImplemented() { notImplemented = true; reply() }

    /** Idles the main looper, where callbacks reply, until the reply comes or [seconds] pass. */
    fun await(seconds: Int = 5): DartReply {
        // Robolectric runs main-looper tasks only when the looper is idled, so each round idles
        // first and then waits up to 50 ms; seconds = 5 gives 100 rounds. The reply may still be
        // missing when this returns.
        for (i in 0 until seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            if (latch.await(50, TimeUnit.MILLISECONDS)) break
        }
        return this
    }

    /**
     * notImplemented is checked before error, and error before value, and a null success prints
     * "<- null".
     */
    override fun toString() = when {
        notImplemented -> "<- not implemented"
        error != null -> "<- error $error"
        else -> "<- $value"
    }
}

/**
 * Answers the permission request that waits, as the system's dialog does: granted or denied
 * (granting the permission), or with no result data when [granted] is null.
 */
fun answerPermissionRequest(activity: Activity, granted: Boolean?) {
    // Does nothing when no activity was started for a result; the !! throws if the intent names no
    // permissions.
    val request = shadowOf(activity).nextStartedActivityForResult ?: return
    val permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // The permission is granted before the result is delivered, so checks made while handling the
    // result see it held. A denial changes nothing.
    if (granted == true) shadowOf(activity.application).grantPermissions(*permissions)
    val grant = if (granted == true) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // A null granted sends no data at all.
    val data = granted?.let {
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { grant })
    }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
}

@RunWith(RobolectricTestRunner::class)
class DartConsole {
    @Test
    fun session() {
        ShadowLog.stream = System.out
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash screen starts MainActivity after two seconds of looper time, and its intent
        // then launches MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        println("lite_sync is running. Type: CHANNEL METHOD key=value ..., or allow / deny for a permission request.")
        // Reads until standard input ends, skipping blank lines; the test then passes and main
        // exits with 0.
        for (line in generateSequence { readlnOrNull() }.map { it.trim() }.filter { it.isNotEmpty() }) {
            if (line == "allow" || line == "deny") {
                answerPermissionRequest(main, line == "allow")
                continue
            }
            val words = line.split(Regex("\\s+"))
            // Word 0 is the channel, word 1 the method, and the rest are key=value pairs. true and
            // false become Boolean, integers in Int range become Int, and 0x followed by whole
            // bytes becomes a ByteArray (0xa1b2 gives a1 b2). Everything else stays a String, so
            // 0xabc and 3000000000 stay strings. A word with no = gives "", and a repeated key
            // keeps its last value.
            val args = words.drop(2).associate { word ->
                val (key, v) = word.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                key to when {
                    v == "true" || v == "false" -> v.toBoolean()
                    v.toIntOrNull() != null -> v.toInt()
                    v.matches(Regex("0x([0-9a-fA-F]{2})+")) -> v.drop(2).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                    else -> v
                }
            }
            val reply = DartReply(print = true)
            // With no key=value words, the arguments are null.
            main.flutterEngine!!.dartExecutor.invokeMethod(words[0], words.getOrElse(1) { "" }, args.ifEmpty { null }, reply)
            // A reply that comes after one second still prints itself.
            reply.await(1)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The exit code is 0 only if the session ran without failure; failure traces are
            // printed first.
            val result = JUnitCore.runClasses(DartConsole::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
