package com.pelvafen.client.protocol

import com.pelvafen.client.protocol.models.EncryptionMethod
import com.pelvafen.client.protocol.models.PacketType
import com.pelvafen.client.protocol.models.ProtocolState
import com.pelvafen.client.protocol.models.SDWANPacket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.SdwanServer
import java.net.DatagramPacket
import java.net.DatagramSocket

// Under Robolectric: off it, coroutines probe android.os.Build on the class path and leave it broken for later tests.
@RunWith(RobolectricTestRunner::class)
class SDWANProtocolTest {
    private val server = SdwanServer(mapOf("alice" to "secret"))
    private val socket = DatagramSocket().apply { soTimeout = 2000 }
    private val protocol = SDWANProtocol("127.0.0.1", server.port())

    @After
    fun tearDown() {
        socket.close()
        server.close()
    }

    private fun login(password: String) = runBlocking {
        protocol.authenticateWithSocket(socket, "alice", password, 1400.toShort(), EncryptionMethod.XOR, null, false, true)
    }

    private fun receive(): ByteArray {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        socket.receive(packet)
        return packet.data.copyOf(packet.length)
    }

    @Test
    fun goodLoginGivesSessionAndTunnelSettingsAndCleanupSendsClose() {
        val result = login("secret")

        assertTrue(result.errorMessage, result.success)
        val session = server.sessions.values.single()
        assertEquals(session.id, result.sessionID)
        assertEquals(session.token, result.token)
        assertTrue(result.latencyMs!! >= 0)
        assertEquals(Pair(session.id.toUShort(), session.token.toUInt()), protocol.getSessionInfo())
        assertEquals(listOf("10.66.0.2", "10.66.0.53", "10.66.0.1"), listOf(protocol.getTunnelIP(), protocol.getDnsIP(), protocol.getGatewayIP()))
        assertEquals(1400, protocol.getMtu())
        assertEquals(EncryptionMethod.XOR, protocol.getEncryptionService().getMethod())
        assertTrue(protocol.isConnected())

        protocol.cleanup()
        val deadline = System.currentTimeMillis() + 2000
        while (server.closed.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf(session.id), server.closed)
        assertFalse(protocol.isConnected())
    }

    @Test
    fun wrongPasswordGivesMappedRejection() {
        val result = login("wrong")

        assertFalse(result.success)
        assertEquals(2105, result.errorCode)
        assertEquals("Authentication failed, Invalid password (ERR_PASS)", result.errorMessage)
        assertEquals(ProtocolState.AUTH_FAIL, protocol.stateMachine.state)
    }

    @Test
    fun heartbeatEchoIsAnsweredAndGivesLatency() {
        val result = runBlocking {
            protocol.authenticateWithSocket(socket, "alice", "secret", 1400.toShort(), targetIP = "127.0.0.1", fast = false)
        }
        assertTrue(result.errorMessage, result.success)
        val heartbeat = HeartbeatManager(socket, "127.0.0.1", server.port(), protocol.getStateMachine(), protocol.getEncryptionService())
        heartbeat.start()
        try {
            val reply = SDWANPacket.fromByteArray(receive())
            assertEquals(PacketType.ECHO_RESPONSE, reply.header.type)
            assertTrue(heartbeat.processEchoResponse(reply))
            assertTrue(heartbeat.getSmoothedLatencyMs() >= 1)
        } finally {
            heartbeat.cleanup()
        }
    }

    @Test
    fun pingIsAnsweredAndBadSignatureIsRefused() {
        protocol.sendPacketWithSocket(socket, protocol.buildPingRequestPacket(), null)
        protocol.parsePingResponsePacket(receive())

        server.badPingSignature = true
        protocol.sendPacketWithSocket(socket, protocol.buildPingRequestPacket(), "127.0.0.1")
        val reply = receive()
        assertThrows(IllegalArgumentException::class.java) { protocol.parsePingResponsePacket(reply) }
    }
}
