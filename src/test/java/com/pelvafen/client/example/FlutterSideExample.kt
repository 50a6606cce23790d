/*
 * Replays a file of channel calls against the running app, printing each call, its reply and every
 * event. run reads the file named by the example.calls property and skips blank lines and lines
 * starting with #. Each remaining line is split at its first space into a method and JSON
 * arguments; the server-list URL is filled in, the JSON is turned into plain values, and the call
 * goes through the dart handle. Events are then allowed to settle before the next line. In plain,
 * a number is tried as Boolean, then Int, then Long, then Double, so 1380 becomes an Int and 1.5 a
 * Double.
 */
package com.pelvafen.client.example

import com.pelvafen.client.MainActivity
import com.pelvafen.client.MainApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import standin.DartSide
import standin.RunningApp
import standin.ShadowProtectVpnService
import standin.ShadowTunBuilder
import standin.ShadowTunParcelFileDescriptor
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: MainApplication and MainActivity under Robolectric, with the stand-in SD-WAN server
 * (user alice, password secret) and server-list server on 127.0.0.1. The Dart side is played from
 * a file of calls, one a line: the method name, then its JSON arguments; `${serverlist_url}` stands
 * for the server-list stand-in's URL. Each reply and each event on mobile_client/events is printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class, shadows = [ShadowTunBuilder::class, ShadowTunParcelFileDescriptor::class, ShadowProtectVpnService::class])
class FlutterSideExample {

    @Test
    fun run() {
        // A null prepare result lets connect go ahead without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        RunningApp().use { running ->
            val dart = running.dart
            // The handler is set before any call is made, so no event goes unprinted.
            dart.onEvent = { println("  event ${it["event"]}: ${it["data"]}") }
            // run needs example.calls to be set; main sets it before running the class.
            File(System.getProperty(CALLS_PROPERTY)).readLines().map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEach { line ->
                    val method = line.substringBefore(' ')
                    // A line with no space, such as getStatus, gets an empty string here and
                    // therefore null arguments.
                    val arguments = line.substringAfter(' ', "").trim()
                        .replace("\${serverlist_url}", running.serverListUrl())
                        .takeIf { it.isNotEmpty() }?.let { plain(Json.parseToJsonElement(it)) }
                    println("> $method ${arguments ?: ""}")
                    println("< ${dart.call(method, arguments)}")
                    settle(dart)
                }
        }
    }

    /** Lets the events a call set off arrive: runs the host until none came for half a second. */
    private fun settle(dart: DartSide) {
        // The total wait is capped at 5 s, even if events keep arriving.
        val end = System.currentTimeMillis() + 5_000
        // count starts at -1, so the loop always runs at least once.
        var count = -1
        // The loop stops as soon as a 500 ms run adds no new events to dart.events.
        while (count != dart.events.size && System.currentTimeMillis() < end) {
            count = dart.events.size
            dart.runUntil(500) { false }
        }
    }

    /** JSON as the Flutter codec hands it over: maps, lists, strings, numbers, booleans, null. */
    private fun plain(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { plain(it.value) }
        is JsonArray -> element.map { plain(it) }
        is JsonPrimitive -> if (element.isString) element.content
            else element.booleanOrNull ?: element.intOrNull ?: element.longOrNull ?: element.content.toDouble()
    }

    companion object {
        /**
         * The key of the system property that names the calls file.
         */
        private const val CALLS_PROPERTY = "example.calls"

        @JvmStatic
        fun main(args: Array<String>) {
            // With no argument, example/session.calls is used, relative to the working directory.
            System.setProperty(CALLS_PROPERTY, args.firstOrNull() ?: "example/session.calls")
            val result = JUnitCore.runClasses(FlutterSideExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit code is 0 only when the run succeeded; each failure's trace is printed to
            // stderr first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
