/*
 * Builds a real ConnectionManager from its parts: a server manager from ServerManagerFactory,
 * routing, error handling and state, on top of a VpnService created by Robolectric. It runs this
 * manager against an SdwanServer on loopback that knows one user. Koin is started first, with a
 * single ServerlistDnsConfigProvider that reports no DNS mode, no servers and no filter rules.
 * tearDown undoes each step in order: disconnect, cancel the scope, close the server, stop Koin.
 * The tests read the state from getState() and reach the tunnel through ShadowTunBuilder.device(),
 * writing packets in and reading back what the manager returns.
 */
package com.pelvafen.client.connection

import android.app.Application
import android.net.VpnService
import org.robolectric.RuntimeEnvironment
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.connection.state.VPNStateManager
import com.pelvafen.client.domain.interfaces.ServerlistDnsConfigProvider
import com.pelvafen.client.infrastructure.RoutingConfigurationManager
import com.pelvafen.client.infrastructure.error.ErrorHandler
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.platform.VPNInterfaceManager
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.SdwanServer
import standin.ShadowTunBuilder
import standin.ShadowTunParcelFileDescriptor

/** Connect and disconnect through ConnectionManager against the SD-WAN stand-in, with the TUN stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowTunBuilder::class, ShadowTunParcelFileDescriptor::class])
class ConnectionManagerTest {
    /**
     * The SdwanServer accepts only the one user with the password secret; target points at its
     * port.
     */
    private val server = SdwanServer(mapOf("alice" to "secret"))
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; tearDown cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var manager: ConnectionManager

    private val dns = object : ServerlistDnsConfigProvider {
        override fun getServerlistDnsMode(): String? = null
        override fun getServerlistDnsServers(): List<String> = emptyList()
        override fun getCurrentServiceType(): String? = null
        override fun hasIpFilterRules() = false
        override fun getCurrentIpFilterRules() = Pair(emptyList<String>(), emptyList<String>())
    }

    /**
     * target is built when the test instance is created, using the port the SdwanServer already
     * has.
     */
    private val target = ServerInfo("1", "Test", "Test", "127.0.0.1", server.port())

    @Before
    fun setUp() {
        // Koin must be running before the ConnectionManager is built; without stopKoin in
        // tearDown, the next test's startKoin would find Koin already started.
        startKoin { modules(module { single<ServerlistDnsConfigProvider> { dns } }) }
        val context = RuntimeEnvironment.getApplication()
        manager = ConnectionManager(context, ServerManagerFactory.INSTANCE.create(context, scope), scope,
            RoutingConfigurationManager(), ErrorHandler(context), VPNStateManager(context))
        // The interface manager is set right after construction, before any connect call.
        manager.setVPNInterfaceManager(VPNInterfaceManager(Robolectric.buildService(VpnService::class.java).create().get()))
    }

    @After
    fun tearDown() {
        // disconnect is called whatever state the test left behind, including when the test
        // already disconnected.
        runBlocking { manager.disconnect() }
        scope.cancel()
        server.close()
        stopKoin()
    }

    /**
     * Reads the current state without waiting; it is used where the state must already be set by
     * the time a call returns.
     */
    private fun state() = manager.getState().value

    /**
     * Suspends until the state flow holds a value that passes test, and fails with a timeout after
     * 10 000 ms.
     */
    private fun awaitState(test: (VPNState) -> Boolean) = runBlocking { withTimeout(10_000) { manager.getState().first(test) } }

    /** An IPv4 ICMP echo request from the tunnel address to the gateway (checksums left to the echo). */
    private fun echoRequest(): ByteArray = ByteBuffer.allocate(28)
        .put(0x45).put(0).putShort(28).putShort(7).putShort(0).put(64).put(1).putShort(0)
        .put(byteArrayOf(10, 66, 0, 2)).put(byteArrayOf(10, 66, 0, 1))
        .put(8).put(0).putShort(0).putShort(0x1234).putShort(1).array()

    @Test
    fun connectCarriesTrafficThenDisconnectsAndConnectsAgain() = runBlocking {
        // Credentials are saved before connect is called.
        manager.saveUserCredentials("alice", "secret")
        assertTrue(manager.connect(target).isSuccess)
        assertEquals("10.66.0.2", (state() as VPNState.Connected).tunnelIP)

        val device = ShadowTunBuilder.device()
        // The 28-byte request is written into the device; the manager reads it from the tunnel
        // side, and the echo comes back through the same device.
        device.write(ByteBuffer.wrap(echoRequest()))
        val reply = ByteBuffer.allocate(1500)
        device.read(reply)
        assertEquals(0, reply.get(20).toInt()) // ICMP echo reply
        // The reply carries back the 0x1234 value the request was built with.
        assertEquals(0x1234, reply.getShort(24).toInt())
        // tunBytesWritten can update after the device read above has returned, so the test waits
        // up to 2 s for it to reach the 28-byte reply.
        withTimeout(2_000) { while (manager.tunBytesWritten.get() < 28) delay(10) }
        // tunBytesRead must equal exactly the one 28-byte request, so nothing else was read from
        // the tunnel.
        assertEquals(28L, manager.tunBytesRead.get())

        // Disconnecting and then connecting again on the same manager must both succeed, so
        // disconnect has to leave the manager ready to reuse.
        assertTrue(manager.disconnect().isSuccess)
        assertTrue(state() is VPNState.Disconnected)
        assertTrue(manager.connect(target).isSuccess)
        assertTrue(state() is VPNState.Connected)
        // The state is read straight after forceResetConnectionState returns, and the read below
        // shows that the tunnel is closed as well.
        manager.forceResetConnectionState()
        assertTrue(state() is VPNState.Disconnected)
        ShadowTunBuilder.device().configureBlocking(false) // an open tunnel reads 0, a closed one -1
        // A read of -1 means the device has been closed.
        assertEquals(-1, ShadowTunBuilder.device().read(ByteBuffer.allocate(64)))
    }

    @Test
    fun closeFromServerTearsTheTunnelDown() = runBlocking {
        manager.saveUserCredentials("alice", "secret")
        assertTrue(manager.connect(target).isSuccess)
        // The server closes its only session; the client learns of this only through the server,
        // so the test waits for the state instead of reading it at once.
        server.sendClose(server.sessions.values.single())
        awaitState { it is VPNState.Disconnected }
        assertEquals(-1, ShadowTunBuilder.device().read(ByteBuffer.allocate(64)))
    }

    @Test
    fun wrongPasswordEndsInErrorNotConnecting() = runBlocking {
        manager.saveUserCredentials("alice", "wrong")
        // A wrong password fails connect and leaves an Error state carrying AuthenticationFailed,
        // rather than leaving the manager stuck in connecting.
        assertTrue(manager.connect(target).isFailure)
        val error = (state() as VPNState.Error).error
        assertTrue(error is VPNServiceError.AuthenticationFailed)
        // After the failure, the same manager connects once the right password is saved, so an
        // Error state does not block a retry.
        manager.saveUserCredentials("alice", "secret")
        assertTrue(manager.connect(target).isSuccess)
    }
}
