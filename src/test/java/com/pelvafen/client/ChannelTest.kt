/*
 * Drives the app through the same named method calls and event stream that a Dart caller uses,
 * under Robolectric with shadowed tunnel builder, tunnel file descriptor and VPN service. Each
 * test sends calls through the `dart` handle of a fresh `RunningApp` and polls recorded events
 * with `runUntil`. The helpers chain backend initialization, server-list loading, login and
 * connect, so each test starts from a connected tunnel. `tearDown` closes the running app after
 * every test.
 */
package com.pelvafen.client

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pelvafen.client.connection.ConnectionManager
import com.pelvafen.client.connection.models.VPNState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import standin.KeepaliveController
import standin.RunningApp
import standin.ShadowProtectVpnService
import standin.ShadowTunBuilder
import standin.ShadowTunParcelFileDescriptor
import standin.encryptedConfigFile
import kotlin.concurrent.thread

/** The jobs of mobile_client/methods and mobile_client/events, called the way the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class, shadows = [ShadowTunBuilder::class, ShadowTunParcelFileDescriptor::class, ShadowProtectVpnService::class])
class ChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so each test gets its own running app, which
     * `tearDown` closes.
     */
    private val running = RunningApp()
    private val dart = running.dart

    @After
    fun tearDown() = running.close()

    private fun serversLoaded() {
        // `initializeBackend` must report true before the server provider URL is set.
        assertEquals(true, dart.call("initializeBackend").value)
        val reply = dart.call("setServerProviderUrl", mapOf("url" to running.serverListUrl()))
        assertEquals("success", reply.kind)
    }

    /**
     * Unwraps the `getStatus` reply from value to "data" to "status"; a reply of another shape
     * fails the cast and the test.
     */
    private fun status() = ((dart.call("getStatus").value as Map<*, *>)["data"] as Map<*, *>)["status"]

    private fun connected() {
        // A null prepare result makes `VpnService.prepare` report that consent is already granted,
        // so connect does not stop for a permission prompt.
        ShadowVpnService.setPrepareResult(null)
        serversLoaded()
        val login = dart.call("login", mapOf("username" to "alice", "password" to "secret"))
        assertEquals(true, (login.value as Map<*, *>)["success"])
        assertEquals("success", dart.call("connect", mapOf("server_id" to "1")).kind)
        // Connect only starts the tunnel; this polls for up to 20,000 ms until the status reads
        // connected.
        assertTrue(dart.runUntil(20_000) { status() == "connected" })
    }

    @Test
    fun loginConnectStatusDisconnect() {
        connected()
        assertTrue(dart.runUntil(5_000) { dart.event("traffic") != null })
        assertEquals("connected", (dart.event("status")!!["data"] as Map<*, *>)["status"])
        assertTrue((dart.event("interface_info")!!["data"] as Map<*, *>).containsKey("local_ip"))

        // A connect that arrives while a disconnect is still tearing down waits for it, then connects.
        val manager = GlobalContext.get().get<ConnectionManager>()
        // The state is forced to Disconnecting before the real teardown runs.
        manager.updateVPNState(VPNState.Disconnecting)
        // The 300 ms sleep lets the connect call below arrive while the state is still
        // Disconnecting.
        val disconnecting = thread { Thread.sleep(300); runBlocking { manager.disconnect() } }
        assertEquals("success", dart.call("connect", mapOf("server_id" to "1")).kind)
        // Joining ensures the teardown has finished before the test waits for the new connection.
        disconnecting.join()
        assertTrue(dart.runUntil(20_000) { status() == "connected" })
        assertEquals(true, dart.call("disconnect").value)
        // Read once without polling: disconnect is expected to finish before its reply.
        assertEquals("disconnected", status())
    }

    @Test
    fun networkChangeWhileConnectedAsksForReconnect() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Starting on Wi-Fi makes the later change a switch of transport from Wi-Fi to cellular.
        connectivity.setNetworkCapabilities(manager.activeNetwork, wifi)
        connected()
        // Callbacks are registered only after connecting, so the test waits until at least one
        // exists.
        assertTrue(dart.runUntil(5_000) { connectivity.networkCallbacks.isNotEmpty() })
        val cellular = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) }
        val network = manager.activeNetwork!!
        connectivity.setNetworkCapabilities(network, cellular)
        // The shadow does not notify listeners here, so each registered callback is called by hand
        // with the new capabilities.
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, cellular) }
        assertTrue(dart.runUntil(5_000) { dart.event("reconnect_required") != null })
        assertEquals("network_interface_change", (dart.event("reconnect_required")!!["data"] as Map<*, *>)["reason"])
    }

    @Test
    fun keepaliveWhileConnectedSendsItsEventsToFlutter() = KeepaliveController("tok-1", "app-1", "secret-1").use { keepalive ->
        keepalive.respondWith("""{"timestamp":"1","posture":{"version":"p7","updated":true},"device_binding":{"action":"revoke","reason":"lost"}}""")
        // The credentials match those given to the controller, and an interval of 1 makes the
        // keepalive run soon after reload.
        val json = """{"oem_name":"oem","keepalive":{"endpoint":"${keepalive.endpoint()}","interval":1},
            "credentials":{"access_token":"tok-1","app_id":"app-1","app_secret":"secret-1","device_id":"dev-9"}}"""
        val file = encryptedConfigFile(json, "keepalive")
        // The tunnel is connected before the keepalive is reloaded.
        connected()
        val reply = dart.call("reloadKeepalive", mapOf("domain" to "example.org", "version" to "v1", "file_path" to file.path, "device_uuid" to "uuid-1"))
        assertEquals(true, (reply.value as Map<*, *>)["success"])
        assertTrue(dart.runUntil(10_000) { dart.event("device_binding_revoke") != null })
        // Read without polling: the posture event is expected to be recorded by the time the
        // revoke event is seen.
        assertEquals("p7", (dart.event("posture_config_updated")!!["data"] as Map<*, *>)["version"])
        assertEquals("lost", (dart.event("device_binding_revoke")!!["data"] as Map<*, *>)["reason"])
    }
}
