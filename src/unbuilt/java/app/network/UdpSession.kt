/*
 * Wraps one UDP socket aimed at a fixed remote address and port, running every blocking socket
 * call on the IO dispatcher. open must run before send or receive, which otherwise return a
 * failure. The socket and the connected flag are shared state checked together by send, receive
 * and isConnected, and close clears the flag before closing the socket. Byte counters and
 * timestamps change only after a successful transfer, and failures come back as Result values
 * instead of exceptions.
 */
package app.network

import app.logging.logError
import app.logging.logWarning
import app.tunnel.SocketProtectionState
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

class UdpSession(
    val address: InetAddress,
    val port: Int
) {
    @JvmField var socket: DatagramSocket? = null
    @JvmField val connected = AtomicBoolean(false)
    @JvmField val bytesSent = AtomicLong(0)
    @JvmField val bytesReceived = AtomicLong(0)
    /**
     * 65536 bytes holds any UDP payload, since a datagram's length field caps it below that size,
     * so received datagrams are not truncated.
     */
    private val receiveBuffer = ByteArray(65536)
    /**
     * Each receive call overwrites this shared buffer and then copies the bytes out, so the array
     * a caller gets is its own.
     */
    private val receivePacket = DatagramPacket(receiveBuffer, receiveBuffer.size)  // Reusable receive packet
    /**
     * The destination is fixed here, so every send goes to address and port; send only swaps in
     * the payload.
     */
    @JvmField val sendPacket = DatagramPacket(ByteArray(0), 0, address, port)  // Reusable send packet
    @JvmField val lastSendTime = AtomicLong(0)
    @JvmField val lastReceiveTime = AtomicLong(0)

    suspend fun open() {
        withContext(Dispatchers.IO) {
            socket = DatagramSocket().apply {
                // With a zero timeout, receive blocks until a datagram arrives or the socket is
                // closed, so ending a wait relies on coroutine cancellation through
                // runInterruptible or on close.
                soTimeout = 0
                reuseAddress = true
            }
            connected.set(true)
        }
    }

    suspend fun close(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Clearing the flag first lets a receive that fails during the close see connected as
            // false and return a quiet failure instead of rethrowing. The socket is not set to
            // null, so isConnected also checks isClosed.
            connected.set(false)
            socket?.close()
            Unit
        }
    }

    fun requireSocket(): DatagramSocket =
        socket ?: throw IllegalStateException("UDP connection not established")

    fun isConnected() = connected.get() && socket?.isClosed == false

    /**
     * Each call runs protectionState again, so it asks the VPN service to protect the socket every
     * time.
     */
    fun isProtected(): Boolean = protectionState() == SocketProtectionState.PROTECTED

    // Asks the running VPN service to exclude the socket from the tunnel
    fun protectionState(): SocketProtectionState {
        // A missing socket and a missing service both report NO_SERVICE.
        val currentSocket = socket ?: return SocketProtectionState.NO_SERVICE
        val service = MobileVpnService.getInstance() ?: return SocketProtectionState.NO_SERVICE
        return if (service.protectSocket(currentSocket)) SocketProtectionState.PROTECTED else SocketProtectionState.FAILED
    }



    suspend fun receive(): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            val currentSocket = socket
            if (currentSocket == null || !connected.get())
                return@withContext Result.failure(IOException("Connection not established"))

            if (currentSocket.isClosed)
                return@withContext Result.failure(IOException("Socket is closed"))

            // receive shrinks the packet length to the size of the last datagram, so it is reset
            // each time; without this, a 100-byte datagram would cap every later read at 100
            // bytes.
            receivePacket.length = receiveBuffer.size

            try {
                // Wrap socket.receive() in cancellable blocking operation
                runInterruptible {
                    currentSocket.receive(receivePacket)
                }

                val bytesRead = receivePacket.length
                // For a 512-byte datagram this returns a 512-byte array, not the whole 65536-byte
                // buffer.
                val receivedData = receiveBuffer.copyOf(bytesRead)  // Only allocate for actual data size
                bytesReceived.addAndGet(bytesRead.toLong())
                lastReceiveTime.set(System.currentTimeMillis())
                Result.success(receivedData)
            } catch (e: SocketTimeoutException) {
                Result.failure(e) // Timeouts are returned without logging
            } catch (e: SocketException) {
                // A bad file descriptor or a closed socket means the socket was closed while receiving
                if (!(e.message?.contains("Bad file descriptor") == true ||
                            e.message?.contains("EBADF") == true) &&
                    connected.get() && !currentSocket.isClosed
                ) {
                    // The exception is rethrown only when its message has neither descriptor
                    // marker and the session still looks open; the outer catch then logs it and
                    // returns it as a failure.
                    throw e
                }
                // This path covers a socket closed while waiting, for example by close, and
                // returns without logging.
                Result.failure(IOException("Socket closed during receive operation"))
            }
        } catch (e: Exception) {
            // Only log other types of errors
            logError("Failed to receive UDP packet", mapOf(
                "error" to (e.message ?: "unknown"),
                "connection_state" to connected.get(),
                "socket_available" to (socket != null),
                "socket_closed" to (socket?.isClosed ?: true),
                "error_type" to e.javaClass.simpleName
            ), e)

            // Check for network unavailability indicators
            val errorMessage = e.message ?: ""
            // The check matches both errno names and their text forms anywhere in the message. A
            // match adds only a warning, and the result is the same failure either way.
            val isNetworkUnavailable = errorMessage.contains("ENETUNREACH") ||
                                      errorMessage.contains("Network is unreachable") ||
                                      errorMessage.contains("EHOSTUNREACH") ||
                                      errorMessage.contains("Host is unreachable") ||
                                      errorMessage.contains("ENETDOWN") ||
                                      errorMessage.contains("Network is down") ||
                                      errorMessage.contains("ECONNREFUSED") ||
                                      errorMessage.contains("Connection refused") ||
                                      errorMessage.contains("EHOSTDOWN") ||
                                      errorMessage.contains("Host is down")

            if (isNetworkUnavailable) {
                logWarning("Network error detected in UDP receive", mapOf(
                    "error_message" to errorMessage,
                    "should_trigger_reconnect" to true
                ), null)
            }
            Result.failure(e)
        }
    }

    suspend fun send(data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val currentSocket = socket
            if (currentSocket == null || !connected.get())
                return@withContext Result.failure(IOException("Connection not established"))

            // An empty payload succeeds without touching the socket, the counters or lastSendTime.
            if (data.isEmpty()) return@withContext Result.success(Unit)

            sendPacket.setData(data)
            sendPacket.length = data.size

            // Wrap socket.send() in cancellable blocking operation with timeout
            withTimeout(3_000) {
                runInterruptible {
                    currentSocket.send(sendPacket)
                }
            }

            // Counters move only after the send call returns, so failed or timed-out sends are
            // never counted.
            bytesSent.addAndGet(data.size.toLong())
            lastSendTime.set(System.currentTimeMillis())
            Result.success(Unit)
        } catch (e: Exception) {
            logError("Failed to send UDP packet", mapOf(
                "error" to (e.message ?: "unknown"),
                "packet_size" to data.size,
                "error_type" to e.javaClass.simpleName
            ), e)

            // Check for network unavailability indicators
            val errorMessage = e.message ?: ""
            val isNetworkUnavailable = errorMessage.contains("ENETUNREACH") ||
                                      errorMessage.contains("Network is unreachable") ||
                                      errorMessage.contains("EHOSTUNREACH") ||
                                      errorMessage.contains("Host is unreachable") ||
                                      errorMessage.contains("ENETDOWN") ||
                                      errorMessage.contains("Network is down") ||
                                      errorMessage.contains("ECONNREFUSED") ||
                                      errorMessage.contains("Connection refused") ||
                                      errorMessage.contains("EHOSTDOWN") ||
                                      errorMessage.contains("Host is down")

            if (isNetworkUnavailable) {
                logWarning("Network error detected in UDP send", mapOf(
                    "error_message" to errorMessage,
                    "should_trigger_reconnect" to true
                ), null)
            }
            Result.failure(e)
        }
    }

}
