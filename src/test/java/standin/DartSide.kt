/*
 * Stand-in for the Dart side of the Flutter app and for the part of the Android host that
 * Robolectric leaves out (running the main looper as time passes, delivering started services).
 */
package standin

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.pelvafen.client.vpn.MobileVpnService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** One reply of a method call: success(value), error(code, message, details) or notImplemented. */
data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null) {
    override fun toString() = when (kind) {
        "success" -> "success $value"
        "error" -> "error $code: $message $value"
        else -> kind
    }
}

/**
 * Plays the Dart side over the Flutter stand-in's messenger, and the part of the Android host that
 * Robolectric leaves out: while it waits for a reply it runs the main looper as real time passes
 * and delivers the intents the app starts MobileVpnService with.
 */
class DartSide(private val app: Application, private val messenger: BinaryMessenger) {
    val events = CopyOnWriteArrayList<Map<*, *>>()
    var onEvent: (Map<*, *>) -> Unit = {}
    private var service: ServiceController<MobileVpnService>? = null
    private var startId = 0
    private var lastPump = System.currentTimeMillis()

    init {
        messenger.listen("mobile_client/events", null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                (event as? Map<*, *>)?.let { events.add(it); onEvent(it) }
            }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
    }

    fun call(method: String, arguments: Any? = null, timeoutMs: Long = 20_000): Reply {
        var reply: Reply? = null
        messenger.invokeMethod("mobile_client/methods", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        runUntil(timeoutMs) { reply != null }
        return reply ?: throw AssertionError("no reply to $method within $timeoutMs ms")
    }

    /** Runs the host until the condition holds or the time is up; returns whether it held. */
    fun runUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            pump()
            if (condition()) return true
            Thread.sleep(10)
        }
        pump()
        return condition()
    }

    fun close() {
        service?.destroy()
    }

    fun event(name: String): Map<*, *>? = events.lastOrNull { it["event"] == name }

    /** Runs what the main looper has due, its clock kept in step with the real time that passed. */
    private fun pump() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump))
        lastPump = now
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != MobileVpnService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(MobileVpnService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
