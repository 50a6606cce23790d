/*
 * Sends one ping packet over UDP to a server and times the reply. The socket is protected through
 * the VPN service when an instance exists, connected to the given address and port, and given the
 * configured timeout. A protocol instance built from protocolAddress creates the request and
 * parses the reply. The result pairs the round trip in milliseconds with success, and any failure
 * outside the receive step gives (0, false).
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logWarn
import kotlinx.coroutines.CoroutineScope

internal suspend fun ServerManagerImpl.performSinglePingAttemptBlock(
    scope: CoroutineScope,
    addressToUse: String,
    server: ServerInfo,
    protocolAddress: String,
    useResolvedIP: Boolean,
    packetIndex: Int
): Pair<Int, Boolean> {

    var socket: java.net.DatagramSocket? = null
    return try {
        socket = java.net.DatagramSocket()
        com.pelvafen.client.vpn.MobileVpnService.getInstance()?.protectUDPSocket(socket)
        socket.connect(java.net.InetAddress.getByName(addressToUse), server.serverPort)
        socket.soTimeout = configuration.pingPacketTimeout.toInt()

        val instance = sdwanProtocolFactory(protocolAddress, server.serverPort)
        try {
            val packet = instance.buildPingRequestPacket()
            // The address is passed only when useResolvedIP is set; otherwise null.
            instance.sendPacketWithSocket(socket, packet, if (useResolvedIP) addressToUse else null)

            val startTime = System.currentTimeMillis()
            val buf = ByteArray(1024)
            val responsePacket = java.net.DatagramPacket(buf, buf.size)
            var success = false
            // A receive timeout or error still records an end time, but success stays false.
            val endTime = try {
                socket.receive(responsePacket)
                System.currentTimeMillis().also {
                    success = try {
                        instance.parsePingResponsePacket(buf.copyOfRange(0, responsePacket.length))
                        true
                    } catch (_: IllegalArgumentException) {
                        false
                    }
                }
            } catch (_: Exception) {
                System.currentTimeMillis()
            }
            // A reply within the same millisecond reports 1 rather than 0, keeping 0 for failure.
            val rttMs = if (success) kotlin.math.max(1, (endTime - startTime).toInt()) else 0
            Pair(rttMs, success)
        } finally {
            // Cleanup runs whether or not the exchange succeeded.
            instance.cleanup()
        }
    } catch (e: Exception) {
        scope.logError(
            "Ping attempt failed for packet $packetIndex",
            mapOf(
                "server" to server.name,
                "packet" to packetIndex,
                "error" to (e.message ?: "unknown")
            ),
            e
        )
        Pair(0, false)
    } finally {
        try {
            socket?.close()
        } catch (e: Exception) {
            scope.logWarn(
                "Failed to close socket for packet $packetIndex",
                mapOf(
                    "server" to server.name,
                    "packet" to packetIndex
                ),
                e
            )
        }
    }
}
