package com.solmelix.flutter_app_smart_class

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app under Robolectric as Android and the Dart side would, sends each call in
 * the file named by -Dcalls (a line each: channel method {JSON arguments}) and prints its reply.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Android creates the service that the app starts; Robolectric only records the intent.
        Robolectric.buildService(NewLinphoneService::class.java, shadowOf(activity).nextStartedService).create()
        awaitMainLooper()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            // The limit of 3 keeps spaces inside the JSON; a line with fewer than three parts
            // throws.
            val (channel, method, json) = line.split(" ", limit = 3)
            // Top-level keys only; nested objects stay JSONObject and a JSON null stays
            // JSONObject.NULL.
            val arguments = JSONObject(json).let { o -> o.keys().asSequence().associateWith(o::get) }
            val replies = activity.send(channel, method, arguments)
            println("$channel $method -> ${if (replies.isEmpty()) "no reply" else replies[0]}")
        }
        val log = WriteLogClass.getInstance().logFile
        println("log file:\n" + if (log.exists()) log.readText() else "")
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("started: $it") }
    }
}

/** What the Dart side does: sends a call to a channel of the activity's engine; returns the replies. */
fun MainActivity.send(channel: String, method: String, arguments: Any?): List<Any?> {
    val replies = ArrayList<Any?>()
    // Replies are read right after send, so only handlers that answer within the call are seen.
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments)) { replies += it }
    return replies
}

/** Waits until a thread posts to the main looper (10 s at most), then runs what is posted. */
fun awaitMainLooper() {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 10_000
    // Stops waiting once something is queued or after 10 s, then runs the queue either way.
    while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
    looper.idle()
}
