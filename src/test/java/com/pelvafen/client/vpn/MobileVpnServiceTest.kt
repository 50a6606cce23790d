package com.pelvafen.client.vpn

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.pelvafen.client.MainApplication
import com.pelvafen.client.R
import com.pelvafen.client.connection.ConnectionManager
import com.pelvafen.client.connection.ServerManager
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.VPNState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import com.pelvafen.client.infrastructure.logging.LoggingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import standin.KeepaliveController
import standin.SdwanServer
import standin.ShadowProtectVpnService
import standin.ShadowTunBuilder
import standin.ShadowTunParcelFileDescriptor
import standin.encryptedConfigFile

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class, shadows = [ShadowTunBuilder::class, ShadowTunParcelFileDescriptor::class, ShadowProtectVpnService::class])
class MobileVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdwan = SdwanServer(mapOf("alice" to "secret"))
    private val server = ServerInfo("s1", "Loopback", "Loopback", "127.0.0.1", sdwan.port())
    private val connectionManager: ConnectionManager = GlobalContext.get().get()
    private lateinit var controller: ServiceController<MobileVpnService>

    @After
    fun tearDown() {
        controller.destroy()
        sdwan.close()
        stopKoin()
        LoggingManager.cleanup()
    }

    private fun command(action: String, extras: Intent.() -> Unit = {}) {
        controller.withIntent(Intent(app, MobileVpnService::class.java).setAction(action).apply(extras)).startCommand(0, 1)
    }

    /** Runs the main looper until the state matches (the connection work runs on IO threads). */
    private fun awaitState(match: (VPNState) -> Boolean): VPNState {
        val deadline = System.currentTimeMillis() + 20_000
        while (!match(connectionManager.getState().value) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return connectionManager.getState().value
    }

    private fun notificationText(): CharSequence? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
            ?.extras?.getCharSequence("android.text")

    private fun connect() {
        ShadowProtectVpnService.PROTECTED.clear()
        ShadowVpnService.setPrepareResult(null)
        connectionManager.saveUserCredentials("alice", "secret")
        controller = Robolectric.buildService(MobileVpnService::class.java).create()
        command("com.pelvafen.client.CONNECT") { putExtra("server", Json.encodeToString(ServerInfo.serializer(), server)) }
    }

    @Test
    fun connectBringsTunnelUpInForegroundAndDisconnectBringsItDown() {
        connect()
        val connected = app.getString(R.string.notif_status_connected, "Loopback")
        assertTrue(awaitState { it.isConnected() && notificationText() == connected }.isConnected())
        assertEquals(1, sdwan.sessions.size)
        // The tunnel's UDP socket is kept out of the tunnel through the service.
        assertEquals(1, ShadowProtectVpnService.PROTECTED.size)
        assertTrue(MobileVpnService.isServiceRunning())
        assertEquals(connected, notificationText())
        assertEquals(1001, shadowOf(controller.get()).lastForegroundNotificationId)

        command("com.pelvafen.client.DISCONNECT")
        val disconnected = app.getString(R.string.notif_status_disconnected)
        assertTrue(awaitState { it.isDisconnected() && notificationText() == disconnected }.isDisconnected())
        assertEquals(disconnected, notificationText())
    }

    @Test
    fun reconnectOpensANewSession() {
        connect()
        awaitState { it.isConnected() }
        command("com.pelvafen.client.RECONNECT")
        awaitState { !it.isConnected() }
        assertTrue(awaitState { it.isConnected() }.isConnected())
        assertEquals(2, sdwan.sessions.size)
    }

    @Test
    fun screenOnAfterTheTunnelDroppedRecoversTheConnection() {
        runBlocking { GlobalContext.get().get<ServerManager>().updateServerListSilently(listOf(server.copy(isAuto = true))) }
        connect()
        awaitState { it.isConnected() }
        fun screen(action: String) { app.sendBroadcast(Intent(action)); shadowOf(Looper.getMainLooper()).idle() }

        screen(Intent.ACTION_SCREEN_OFF)
        screen(Intent.ACTION_SCREEN_ON)
        assertNull(shadowOf(app).nextStartedService)

        screen(Intent.ACTION_SCREEN_OFF)
        sdwan.sendClose(sdwan.sessions.values.single())
        awaitState { it.isDisconnected() }
        screen(Intent.ACTION_SCREEN_ON)
        val reconnect = shadowOf(app).nextStartedService
        assertEquals("com.pelvafen.client.RECONNECT", reconnect.action)
        assertEquals("screen_lock_recovery", reconnect.getStringExtra("reason"))
        assertTrue(reconnect.getLongExtra("lock_duration_ms", -1) >= 0)

        // No server is recorded after the drop: the recovery takes the best server of the list.
        controller.withIntent(reconnect).startCommand(0, 2)
        assertTrue(awaitState { it.isConnected() }.isConnected())
        assertEquals(2, sdwan.sessions.size)
    }

    @Test
    fun keepaliveRunsForTheConnectedServerAndStopsOnDisconnect() = KeepaliveController("tok-1", "app-1", "secret-1").use { keepalive ->
        val json = """{"oem_name":"oem","keepalive":{"endpoint":"${keepalive.endpoint()}","interval":1},
            "credentials":{"access_token":"tok-1","app_id":"app-1","app_secret":"secret-1","device_id":"dev-9"}}"""
        val file = encryptedConfigFile(json, "keepalive")

        connect()
        runBlocking { controller.get().getKeepaliveManager()!!.reloadConfig(file.path, "example.org", "keepalive", "v1", "uuid-1") }
        awaitState { it.isConnected() && keepalive.acceptedBodies.isNotEmpty() }
        assertTrue(keepalive.acceptedBodies[0].endsWith(""""server_id":"s1"}"""))

        command("com.pelvafen.client.DISCONNECT")
        awaitState { it.isDisconnected() }
        val sent = keepalive.acceptedBodies.size
        Thread.sleep(1500)
        assertEquals(sent, keepalive.acceptedBodies.size)
    }
}
