/*
 * Sends one unencrypted ping request over a fresh UDP socket to a server and times the reply,
 * returning a latency in microseconds with a success flag. The socket is protected through the
 * active service when one exists and connected with the manager's timeout. It is then handed to a
 * tunnel client from the manager, which sends the packet and checks the answer. Every failure path
 * returns (0, false), and the tunnel client and socket are closed on all exits.
 */
package app.tunnel

import app.server.ServerInfo
import app.trace.FileUtils
import kotlinx.coroutines.CoroutineScope
import protocol.PacketHeader
import protocol.PacketType
import protocol.PeerEncryption
import routing.Logger2
import vpn.HeaderParser
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Performs a single ping attempt and measures latency
 */
private suspend fun PingProbe(
    attemptNum: Int,
    serverAddress: String,
    sessionToken: String,
    connManager: ServerManager,
    serverInfo: ServerInfo,
    scope: CoroutineScope,
): Pair<Int, Boolean> {
    var socket: DatagramSocket? = null
    return try {
        socket = DatagramSocket()
        // Protect and connect socket
        val service = HeaderParser.activeService()
        // Only a failed protect call aborts the probe; with no active service the socket goes on
        // unprotected.
        val protection = when {
            service == null -> ProtectionState.NO_SERVICE
            service.protectSocket(socket) -> ProtectionState.PROTECTED
            else -> ProtectionState.FAILED
        }
        when (protection) {
            ProtectionState.FAILED -> {
                Logger2.warning(
                    scope,
                    "Ping socket protection failed; skipping probe (fail-closed)",
                    mapOf(
                        "server" to serverInfo.name,
                        "packet" to attemptNum,
                    ),
                    null,
                )
                // Returning here still runs the outer finally, so the socket is closed.
                return Pair(0, false)
            }
            ProtectionState.NO_SERVICE, ProtectionState.PROTECTED -> {}
        }
        socket.connect(InetAddress.getByName(serverAddress), serverInfo.serverPort)
        // Bounds the blocking receive below; expiry counts as a failed probe, not an error.
        socket.soTimeout = connManager.config.timeoutMs.toInt()

        // Get tunnel client for this server
        val tunnelClient = connManager.listener(sessionToken, serverInfo.serverPort)

        try {
            // Send ping packet
            val pingPacket = FileUtils.encode(
                header = PacketHeader(
                    type = PacketType.PING_REQUEST,
                    flags = PeerEncryption.NONE,
                    keyIndex = (-1).toShort(),
                    sequence = -1,
                ),
                payload = byteArrayOf(),
            )

            tunnelClient.sendPacket(socket, pingPacket, serverAddress)

            // Measure ping-pong round-trip
            val startTime = System.nanoTime()
            var endTime: Long
            val ok = try {
                val responseBytes = ByteArray(1024)
                val responsePacket = DatagramPacket(responseBytes, responseBytes.size)
                socket.receive(responsePacket)
                endTime = System.nanoTime()

                try {
                    // Only the received length is passed on, not the untouched tail of the
                    // 1024-byte buffer.
                    val parsedResponse = responsePacket.data.copyOfRange(0, responsePacket.length)
                    tunnelClient.verifyPingResponse(parsedResponse)
                    true
                } catch (e: IllegalArgumentException) {
                    // A reply that fails verification with IllegalArgumentException counts as no
                    // answer; other exceptions fall to the catch below.
                    false
                }
            } catch (e: SocketTimeoutException) {
                endTime = System.nanoTime()
                false
            } catch (e: Exception) {
                endTime = System.nanoTime()
                false
            }

            // Calculate latency in microseconds
            val latency = ((endTime - startTime) / 1_000).toInt()

            // Worked example: 2,500,000 ns gives 2500 µs; a 700 ns reply gives 0, lifted to 1 so a
            // success never reports the 0 that marks failure.
            Pair(if (ok) maxOf(1, latency) else 0, ok)
        } finally {
            // Cleanup: close the tunnel client
            tunnelClient.close()
        }
    } catch (e: Exception) {
        Logger2.error(
            scope,
            "Ping attempt failed for packet $attemptNum",
            mapOf(
                "server" to serverInfo.name,
                "packet" to attemptNum,
                "error" to (e.message ?: "unknown")
            ),
            e
        )
        Pair(0, false)
    } finally {
        // Null only if the DatagramSocket constructor threw.
        if (socket != null) {
            try {
                socket.close()
            } catch (e: Exception) {
                Logger2.warning(
                    scope,
                    "Failed to close socket for packet $attemptNum",
                    mapOf(
                        "server" to serverInfo.name,
                        "packet" to attemptNum,
                    ),
                    e,
                )
            }
        }
    }
}
