/*
 * Connects a UdpSession by logging the server, calling the session's open and close, then storing
 * a new DatagramSocket and setting connected. Any exception is logged, open is called again, and
 * the failure is returned as a Result.
 */
package app.network

import java.net.DatagramSocket
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class UdpSocketOpener(
    private val owner: UdpSession
) {
    suspend fun run(scope: CoroutineScope): Result<Unit> {
        return try {
            val serverAddress = "${owner.address.hostAddress}:${owner.port}"
            Logger2.logScopedInfo(scope, "Connecting to UDP server", mapOf(
                "server" to serverAddress
            ))

            owner.open()

            // The no-argument constructor binds to any free local port, and a receive blocks at
            // most 1000 ms before throwing SocketTimeoutException.
            val localSocket = DatagramSocket().apply {
                soTimeout = 1000  // 1 second timeout for receive
                sendBufferSize = 65536  // 64KB send buffer
                receiveBufferSize = 65536  // 64KB receive buffer
                reuseAddress = true
            }

            // The socket that open() made is closed before this one replaces it.
            owner.close()
            owner.socket = localSocket
            // This is set last, so connected turns true only once the new socket is stored.
            owner.connected.set(true)

            Logger2.logScopedInfo(scope, "UDP connection established", mapOf(
                "local_port" to localSocket.localPort
            ))

            Result.success(Unit)
        } catch (e: Exception) {
            Logger2.logError(scope, "Failed to establish UDP connection", mapOf(
                "error" to (e.message ?: "unknown"),
                "server_address" to owner.address.hostAddress,
                "server_port" to owner.port
            ), e)
            owner.open()
            Result.failure(e)
        }
    }
}
