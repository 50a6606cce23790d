package com.pelvafen.client

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import standin.DartSide
import standin.SdwanServer
import standin.ServerListServer
import standin.ShadowProtectVpnService
import standin.ShadowTunBuilder
import standin.ShadowTunParcelFileDescriptor

/** The jobs of mobile_client/methods and mobile_client/events, called the way the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class, shadows = [ShadowTunBuilder::class, ShadowTunParcelFileDescriptor::class, ShadowProtectVpnService::class])
class ChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdwan = SdwanServer(mapOf("alice" to "secret"))
    private val serverList = ServerListServer(
        """{"version":"1","serverlist":[{"id":1,"isauto":true,"name":"Loopback","name_en":"Loopback","serverName":"127.0.0.1","serverPort":${sdwan.port()}}]}"""
    )
    private val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(app, activity.get().flutterEngine.dartExecutor.binaryMessenger)

    @After
    fun tearDown() {
        dart.close()
        activity.destroy()
        sdwan.close()
        serverList.close()
        stopKoin()
    }

    private fun serversLoaded() {
        assertEquals(true, dart.call("initializeBackend").value)
        val reply = dart.call("setServerProviderUrl", mapOf("url" to serverList.url(ServerListServer.PATH)))
        assertEquals("success", reply.kind)
    }

    @Test
    fun loginConnectStatusDisconnect() {
        ShadowVpnService.setPrepareResult(null)
        serversLoaded()
        val login = dart.call("login", mapOf("username" to "alice", "password" to "secret"))
        assertEquals(true, (login.value as Map<*, *>)["success"])
        assertEquals("success", dart.call("connect", mapOf("server_id" to "1")).kind)
        assertTrue(dart.runUntil(20_000) { (dart.call("getStatus").value as Map<*, *>).let { (it["data"] as Map<*, *>)["status"] == "connected" } })
        assertEquals(true, dart.call("disconnect").value)
        assertEquals("disconnected", ((dart.call("getStatus").value as Map<*, *>)["data"] as Map<*, *>)["status"])
    }
}
