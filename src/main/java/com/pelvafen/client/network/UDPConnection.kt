/*
 * Keeps one unconnected DatagramSocket that exchanges datagrams with a single server address and
 * port, doing the blocking work on Dispatchers.IO. connect() first calls close() to drop any
 * earlier socket, then stores a new socket and sets the shared connectionState flag. receive() and
 * send() check that flag and the socket before each use, and they add to the byte counters and
 * timestamps when they succeed. Errors come back as Result.failure instead of being thrown, and
 * messages that match known network error texts also get a warning log. protectSocket() returns
 * false until connect() has stored a socket.
 */
package com.pelvafen.client.network

import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.vpn.MobileVpnService
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * UDP connection to the server
 */
class UDPConnection(
    val serverAddress: InetAddress,
    private val serverPort: Int
) {

    companion object {
        /**
         * 65536 bytes is at least the largest possible UDP payload, so a datagram read into the
         * buffer is never cut short.
         */
        private const val RECEIVE_BUFFER_SIZE = 65536
        private const val SEND_TIMEOUT_MS = 3000L
        /**
         * Used as soTimeout, so a receive waits at most one second and then ends as a
         * SocketTimeoutException failure.
         */
        private const val RECEIVE_TIMEOUT_MS = 1000L // 1 second timeout
        private const val DEFAULT_TIMEOUT_MS = 5000L
    }

    /**
     * Null before connect() and after close(). The socket getter throws IllegalStateException
     * while it is null.
     */
    private var _socket: DatagramSocket? = null
    /**
     * True only between a successful connect() and the next close(). isConnected, send and receive
     * all read it together with _socket.
     */
    private val connectionState = AtomicBoolean(false)

    // Traffic monitoring
    private val bytesSent = AtomicLong(0)
    private val bytesReceived = AtomicLong(0)

    // Reusable receive buffer and packet
    private val reusableReceiveBuffer = ByteArray(RECEIVE_BUFFER_SIZE)
    /**
     * Every receive call shares this one buffer and packet, so two receives at once would write
     * into the same bytes. Each result is copied out before it is returned.
     */
    private val reusableReceivePacket = DatagramPacket(reusableReceiveBuffer, RECEIVE_BUFFER_SIZE)

    // Connection monitoring
    private val lastSendTime = AtomicLong(0)
    private val lastReceiveTime = AtomicLong(0)

    /**
     * Get current socket
     */
    val socket: DatagramSocket
        get() = _socket ?: throw IllegalStateException("UDP connection not established")

    /**
     * Check if error message indicates a network-related error that requires reconnection
     */
    private fun isNetworkError(errorMessage: String): Boolean {
        // Matches both the errno names and their text forms, because a message may hold either
        // one, for example "sendto failed: ENETUNREACH (Network is unreachable)".
        val networkErrorPatterns = listOf(
            "ENETUNREACH",
            "Network is unreachable",
            "EHOSTUNREACH",
            "Host is unreachable",
            "ENETDOWN",
            "Network is down",
            "ECONNREFUSED",
            "Connection refused",
            "EHOSTDOWN",
            "Host is down"
        )

        // Plain substring test that stops at the first pattern found.
        return networkErrorPatterns.any { pattern ->
            errorMessage.contains(pattern)
        }
    }

    /**
     * Establish UDP connection (creates UDP socket)
     */
    suspend fun connect(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val serverEndpoint = "${serverAddress.hostAddress}:$serverPort"
            logInfo("Connecting to UDP server",
                mapOf("server" to serverEndpoint)
            )

            // Close any existing connection
            close()

            // Create UDP socket
            val socket = DatagramSocket()
            // Sets the receive timeout to 1000 ms and both kernel buffers to 64 KiB. The socket is
            // not bound to the server, because send() names the address and port on each packet.
            socket.soTimeout = RECEIVE_TIMEOUT_MS.toInt()
            socket.sendBufferSize = RECEIVE_BUFFER_SIZE
            socket.receiveBufferSize = RECEIVE_BUFFER_SIZE
            socket.reuseAddress = true

            // Store the socket
            _socket = socket
            // The flag is set only after _socket is stored, so any check that reads both sees a
            // usable socket.
            connectionState.set(true)

            logInfo("UDP connection established",
                mapOf("local_port" to socket.localPort)
            )

            Result.success(Unit)
        } catch (e: Exception) {
            logError("Failed to establish UDP connection",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "server_address" to serverAddress.hostAddress,
                    "server_port" to serverPort
                ),
                e
            )

            // Clean up on failure
            close()
            // Reached after close() has cleared state. The exception is returned, not rethrown.
            Result.failure(e)
        }
    }

    /**
     * Check connection state
     */
    fun isConnected(): Boolean {
        val socket = _socket
        // All three must hold, because close() clears the flag before it closes and drops the
        // socket.
        return connectionState.get() && socket != null && !socket.isClosed
    }

    /**
     * Protect socket from VPN routing
     */
    fun protectSocket(): Boolean {
        val socket = _socket ?: return false
        val vpnService = MobileVpnService.instance ?: return false
        // Returns false when there is no socket or no running VPN service instance. Otherwise it
        // returns whatever protectUDPSocket reports.
        return vpnService.protectUDPSocket(socket)
    }

    /**
     * Receive UDP packet from server
     */
    suspend fun receive(): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            val socket = _socket

            // return@withContext skips the outer catch, so this failure is not logged.
            if (socket == null || !connectionState.get()) {
                return@withContext Result.failure(IOException("Connection not established"))
            }

            if (socket.isClosed) {
                return@withContext Result.failure(IOException("Socket is closed"))
            }

            // Reset packet length to the full buffer size before receiving
            reusableReceivePacket.length = reusableReceiveBuffer.size

            try {
                // Interruptible blocking receive
                runInterruptible {
                    // runInterruptible runs the blocking receive on this thread and interrupts it
                    // if the calling coroutine is cancelled.
                    socket.receive(reusableReceivePacket)
                }

                // Copy out the received bytes using the actual packet length
                val receivedLength = reusableReceivePacket.length
                // receive shrinks length to the size of the last datagram, which is why it is
                // reset to the full buffer size before each call. A 1,200-byte datagram gives
                // length 1200, and the copy holds exactly those 1200 bytes.
                val packetData = reusableReceiveBuffer.copyOfRange(0, receivedLength)

                // Monitor traffic
                bytesReceived.addAndGet(receivedLength.toLong())
                lastReceiveTime.set(System.currentTimeMillis())

                // Counters and lastReceiveTime change only on success. Timeouts and failures leave
                // them as they were.
                Result.success(packetData)

            } catch (e: SocketTimeoutException) {
                // Timeout is not logged as an error, just returned as failure
                Result.failure(e)
            } catch (e: SocketException) {
                // Handle socket closed gracefully
                if (e.message?.contains("Bad file descriptor") == true ||
                    e.message?.contains("EBADF") == true ||
                    !connectionState.get() || socket.isClosed) {
                    // Socket was closed during operation - return failure
                    Result.failure(IOException("Socket closed during receive operation"))
                } else {
                    // Any other socket error goes to the outer catch, which logs it and returns it
                    // as a failure.
                    throw e
                }
            }
        } catch (e: Exception) {
            // Records the flag and the socket's state at the moment of failure, so a failure
            // caused by close() running at the same time can be told apart from a network fault.
            logError("Failed to receive UDP packet",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "connection_state" to connectionState.get(),
                    "socket_available" to (_socket != null),
                    "socket_closed" to (_socket?.isClosed ?: true),
                    "error_type" to e.javaClass.simpleName
                ),
                e
            )

            // Check if this is a network-related error that should trigger reconnection
            val errorMessage = e.message ?: ""
            // Only logs a warning. Any reconnect is left to the caller, which gets the exception
            // in the Result.
            if (isNetworkError(errorMessage)) {
                logWarn("Network error detected in UDP receive",
                    mapOf(
                        "error_message" to errorMessage,
                        "should_trigger_reconnect" to true
                    ))
            }

            Result.failure(e)
        }
    }

    /**
     * Send UDP packet to server
     */
    suspend fun send(data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val socket = _socket
            if (socket == null || !connectionState.get()) {
                return@withContext Result.failure(IOException("Connection not established"))
            }

            if (data.isEmpty()) {
                // An empty array is treated as sent without touching the socket or the counters.
                return@withContext Result.success(Unit) // Return success for empty packets
            }

            // Build a packet for this call so concurrent sends do not share state
            val sendPacket = DatagramPacket(data, data.size, serverAddress, serverPort)

            withTimeout(SEND_TIMEOUT_MS) {
                // Send the packet built for this call
                socket.send(sendPacket)
            }

            // Monitor traffic
            bytesSent.addAndGet(data.size.toLong())
            // Counters and timestamp are updated only after send returns normally.
            lastSendTime.set(System.currentTimeMillis())

            Result.success(Unit)
        } catch (e: Exception) {
            // Logs the size of the packet that failed.
            logError("Failed to send UDP packet",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "packet_size" to data.size,
                    "error_type" to e.javaClass.simpleName
                ),
                e
            )

            // Check if this is a network-related error that should trigger reconnection
            val errorMessage = e.message ?: ""
            if (isNetworkError(errorMessage)) {
                logWarn("Network error detected in UDP send",
                    mapOf(
                        "error_message" to errorMessage,
                        "should_trigger_reconnect" to true
                    ))
            }

            Result.failure(e)
        }
    }

    /**
     * Close UDP connection
     */
    suspend fun close() = withContext(Dispatchers.IO) {
        try {
            // Clearing the flag first means a receive that fails because its socket was closed
            // sees it false. It then returns "Socket closed during receive operation" instead of
            // rethrowing.
            connectionState.set(false)

            // Close socket
            _socket?.close()
            _socket = null

            // Reset counters
            bytesSent.set(0)
            // The totals cover one connection only. connect() calls close() first, so every new
            // connection starts its counters at zero.
            bytesReceived.set(0)
            lastSendTime.set(0)
            lastReceiveTime.set(0)
        } catch (e: Exception) {
            logError("Error closing UDP connection",
                mapOf("error" to (e.message ?: "unknown")),
                e)
        }
    }
}
