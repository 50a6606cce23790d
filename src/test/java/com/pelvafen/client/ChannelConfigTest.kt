/*
 * Drives the method channel from a test-side DartSide against a real MainActivity under
 * Robolectric, and checks replies, events, files and activities started for results. Each test
 * builds its own activity and messenger, and tearDown undoes the global state they touch so the
 * next test's application can start cleanly. The permission and battery flows are checked in two
 * halves: first the pending request and its request code, then the result fed back through the
 * shadow activity.
 */
package com.pelvafen.client

import android.app.Activity
import android.content.Intent
import android.os.PowerManager
import com.pelvafen.client.infrastructure.logging.LoggingManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import standin.DartSide
import timber.log.Timber
import java.io.File

/** The log, permission, battery and routing jobs of mobile_client/methods, called the way the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class ChannelConfigTest {
    /**
     * JUnit creates a new instance for each test, so these initializers run again for every test
     * method.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(app, activity.get().flutterEngine.dartExecutor.binaryMessenger)

    @After
    fun tearDown() {
        dart.close()
        activity.destroy()
        // Needed because the next test's MainApplication starts Koin again, and Koin refuses a
        // second start while one is running.
        stopKoin()
        LoggingManager.cleanup()
        // Removes trees planted by tests, such as the collecting tree in the VPN permission test.
        Timber.uprootAll()
    }

    /**
     * Fails the test unless the reply kind is success, then treats the value as a map.
     */
    private fun data(method: String, arguments: Any? = null) = dart.call(method, arguments).also { assertEquals("success", it.kind) }.value as Map<*, *>

    @Test
    fun logDirectoryListsTheLogFileAndExportLogsWritesItsEntries() {
        val dir = data("getLogDirectory")
        // Each listed name is resolved against the reported path, so the test reads the actual
        // files.
        val files = (dir["files"] as List<*>).map { File(dir["path"] as String, (it as Map<*, *>)["name"] as String) }
        assertEquals(files.size, dir["fileCount"])
        // The entry logged by getLogDirectory may reach the file after the reply, so the check
        // polls for up to 2 s.
        assertTrue(dart.runUntil(2_000) { files.any { it.readText().contains("Log directory info retrieved") } })

        val export = dart.call("exportLogs", mapOf("format" to "json"))
        // The json export replies with a file path; the file holds a JSON array of entries, each
        // with a message field.
        val entries = JSONArray(File(export.value as String).readText())
        assertTrue((0 until entries.length()).any { entries.getJSONObject(it).getString("message").startsWith("Log directory info retrieved") })
    }

    @Test
    fun vpnPermissionIsRequestedThroughTheActivityAndItsResultIsForwarded() {
        val logged = mutableListOf<String>()
        Timber.plant(object : Timber.Tree() {
            // Synchronized because log calls may come from threads other than the test's.
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { synchronized(logged) { logged += message } }
        })
        val prepare = Intent("android.net.vpn.PREPARE")
        // A non-null prepare intent is how VpnService.prepare signals that user consent is still
        // needed.
        ShadowVpnService.setPrepareResult(prepare)
        assertEquals(false, data("checkVPNPermission")["granted"])
        val request = data("requestVPNPermission")
        assertEquals(listOf(false, "not_determined", true), listOf(request["granted"], request["status"], request["requires_user_action"]))
        val started = shadowOf(activity.get()).nextStartedActivityForResult
        // The VPN consent request is expected under 1001, distinct from the battery request's
        // 1002.
        assertEquals(1001, started.requestCode)

        // Null from now on means consent is granted, as if the dialog had been accepted.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
        // RESULT_OK is -1, which is the resultCode the log line reports.
        assertTrue(synchronized(logged) { "VPN permission dialog result: authorized (resultCode=-1)" in logged })
        assertEquals(mapOf("granted" to true, "status" to "authorized", "message" to "VPN权限已授权"), data("checkVPNPermission"))
        assertEquals(true, data("requestVPNPermission")["granted"])
        // Consent is already granted, so the second request starts no activity.
        assertNull(shadowOf(activity.get()).nextStartedActivityForResult)
    }

    @Test
    fun batteryExemptionIsRequestedAndItsResultComesBackAsAnEvent() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Starts from the optimized state, so the request must ask the user.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertEquals(listOf(false, "optimized"), data("checkBatteryOptimization").let { listOf(it["ignored"], it["status"]) })
        assertEquals(true, data("requestBatteryOptimization")["requires_user_action"])
        val started = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(1002, started.requestCode)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(activity.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
        // The result arrives as an asynchronous event rather than a reply, hence the polling.
        assertTrue(dart.runUntil(2_000) { dart.event("battery_optimization_result") != null })
        assertEquals(mapOf("ignored" to true, "status" to "ignored", "message" to "应用已加入电池优化白名单"), dart.event("battery_optimization_result")!!["data"])
        assertEquals("ignored", data("checkBatteryOptimization")["status"])
        assertEquals(true, data("requestBatteryOptimization")["ignored"])
        // Already exempt, so no second dialog is started.
        assertNull(shadowOf(activity.get()).nextStartedActivityForResult)
    }

    @Test
    fun routingSettingsAreSetAndReadBackAndBadArgumentsAreRefused() {
        // The default mode before any setting is all.
        assertEquals("all", data("getRoutingSettings")["mode"])
        val custom = mapOf("mode" to "custom", "custom_routes" to "10.1.0.0/16", "dns_mode" to "server",
            "custom_dns1" to "", "custom_dns2" to "", "mtu_mode" to "custom", "custom_mtu" to 1380)
        assertEquals(true, data("setRoutingSettings", custom)["success"])
        // The read-back equals the whole map, including the empty DNS strings and the integer MTU.
        assertEquals(custom, data("getRoutingSettings"))

        // A bare string instead of a map is refused before any update is attempted.
        assertEquals("INVALID_ARGUMENTS", dart.call("setRoutingSettings", "custom").code)
        // A /33 prefix cannot be applied, and the failed update leaves the stored settings
        // unchanged, as the next assertion checks.
        assertEquals("UPDATE_FAILED", dart.call("setRoutingSettings", mapOf("mode" to "custom", "custom_routes" to "10.1.0.0/33")).code)
        assertEquals(custom, data("getRoutingSettings"))
    }
}
