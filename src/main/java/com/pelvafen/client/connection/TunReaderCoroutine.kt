/*
 * Forwards outbound packets from the VPN's TUN device into a UDP tunnel, as a ConnectionManager
 * extension that loops until isDataFlowActive clears or the coroutine is cancelled. Each blocking
 * read is counted in tunBytesRead, then wrapped by createDataPacket and sent through the
 * UDPConnection, and each successful send bumps packetsProcessed. End of stream, or an IOException
 * that isFatalTunIoException accepts, asks for a disconnect and cancels udpReaderJob. Other errors
 * are logged and retried after a short pause. The input stream opened on the descriptor is closed
 * in the finally block whichever way the loop ends.
 */
package com.pelvafen.client.connection

import android.os.ParcelFileDescriptor
import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.network.UDPConnection
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

/**
 * The scope is used only for logging and the cancellation check; the read itself runs on
 * Dispatchers.IO.
 */
internal suspend fun ConnectionManager.runTunReader(
        scope: CoroutineScope,
        tunInterface: ParcelFileDescriptor,
        connection: UDPConnection
    ) {
        scope.logInfo("TUN reader coroutine started")

        // This one buffer is reused by every read, so each packet is copied out with copyOfRange
        // before it is sent and the next read cannot overwrite data still in use.
        val buffer = ByteArray(32768) // 32KB read buffer
        val stream = FileInputStream(tunInterface.fileDescriptor)

        try {
            while (isDataFlowActive.get()) {
                // If the scope's job is cancelled, this throws CancellationException, which
                // reaches the outer handler and is rethrown.
                scope.coroutineContext.ensureActive()

                try {
                    // Blocking read on the IO dispatcher, interrupted on cancellation
                    val bytesRead = runInterruptible(Dispatchers.IO) {
                        stream.read(buffer)
                    }
                    // read returns -1 at end of stream, and 0 is treated the same way, so neither
                    // value ever reaches the forwarding code.
                    if (bytesRead <= 0) {
                        // Check if we're in the process of disconnecting
                        if (!isDataFlowActive.get() || _state.value is VPNState.Disconnecting) {
                            // An empty read during shutdown is expected, so the loop just stops
                            // without asking for another disconnect.
                            scope.logInfo("TUN interface reached end of stream during shutdown, stopping reader")
                            break
                        }

                        // TUN interface closed unexpectedly - this is a disconnect event
                        scope.logError("TUN interface reached end of stream unexpectedly - triggering disconnect", mapOf(
                            "bytes_read" to bytesRead
                        ))
                        // An unexpected end of stream is treated as a lost tunnel: the disconnect
                        // is requested and the UDP reader is cancelled so that both directions
                        // stop.
                        requestDisconnectDueToTunIoError("TUN read end-of-stream (bytesRead=$bytesRead)")
                        udpReaderJob?.cancel()
                        break
                    }

                    if (bytesRead > 0) {
                        // Update packet statistics
                        tunBytesRead.addAndGet(bytesRead.toLong())

                        // Only forward packets when protocol is fully handshaked/connected
                        val protocol = protocolHandler
                        // Bytes are added to tunBytesRead before this check, so packets dropped
                        // before the handshake finishes still appear in the byte count but never
                        // in packetsProcessed.
                        if (protocol == null || !protocol.isConnected()) {
                            scope.logWarn("TUN reader: Protocol not connected, dropping packet", mapOf(
                                "packet_size" to bytesRead,
                                "protocol_available" to (protocol != null),
                                "protocol_connected" to (protocol?.isConnected() ?: false)
                            ))
                            continue // Skip this packet but keep reading
                        }

                        try {
                            val data = buffer.copyOfRange(0, bytesRead)
                            // The copied payload is wrapped by createDataPacket and serialized to
                            // the bytes that go out on the UDP connection.
                            val packet = createDataPacket(data).toByteArray()

                            val result = connection.send(packet)
                            // send reports failure through its Result rather than by throwing, so
                            // a failed send is logged here and the loop keeps reading.
                            if (result.isSuccess) {
                                packetsProcessed.incrementAndGet()
                            } else {
                                // Handle network errors when sending data through the UDP tunnel
                                val error = result.exceptionOrNull()
                                val errorMessage = error?.message ?: "unknown"
                                val errorType = if (error != null) error.javaClass.simpleName else "unknown"
                                // The UI is told to reconnect only when isNetworkUnreachableError
                                // matches the message and the state still counts as connected; in
                                // any other state the failure is only logged.
                                scope.logError("TUN reader: Failed to send packet to UDP tunnel", mapOf(
                                    "error" to errorMessage,
                                    "error_type" to errorType
                                ))

                                // Check if this is a network-related error that should trigger reconnection
                                if (isNetworkUnreachableError(errorMessage) && _state.value.isConnected()) {
                                    scope.logWarn("Network error detected in TUN data forwarding, notifying UI for reconnect", mapOf(
                                        "error_message" to errorMessage,
                                        "current_state" to _state.value.flutterStatusString
                                    ))
                                    handleTunNetworkError(errorMessage)
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception thrown while wrapping or sending one packet is logged,
                            // and reading goes on with no pause.
                            scope.logError("TUN reader: Failed to process packet", mapOf(
                                "error" to (e.message ?: "unknown"),
                                "packet_size" to bytesRead
                            ), e)
                        }
                    }

                } catch (e: IOException) {
                    // Check if we're shutting down - if so, this is expected
                    if (!isDataFlowActive.get()) {
                        // Once the flag is cleared, an IOException usually means the descriptor
                        // was closed by the shutdown, so it is not reported as an error.
                        scope.logInfo("TUN interface closed during shutdown")
                        break
                    }

                    // Fatal IO errors take the same path as an unexpected end of stream: request a
                    // disconnect, cancel the UDP reader, then leave the loop.
                    if (isFatalTunIoException(e)) {
                        val errorMessage = e.message ?: "unknown"
                        val errorType = e.javaClass.simpleName
                        scope.logError("TUN reader fatal IO error - triggering disconnect", mapOf(
                            "error" to errorMessage,
                            "error_type" to errorType
                        ), e)
                        requestDisconnectDueToTunIoError("TUN read failed: ${e.message ?: "unknown"}")
                        udpReaderJob?.cancel()
                        break
                    }
                    // A non-fatal IO error is retried, and the 10 ms delay keeps an error that
                    // repeats from spinning the loop.
                    val errorMessage = e.message ?: "unknown"
                    val errorType = e.javaClass.simpleName
                    scope.logError("TUN reader IO error", mapOf(
                        "error" to errorMessage,
                        "error_type" to errorType
                    ), e)

                    // Small delay before retrying
                    delay(10)

                } catch (e: Exception) {
                    // A CancellationException raised by the read lands here first; the delay that
                    // follows then throws cancellation again, and that reaches the outer handler.
                    val errorMessage = e.message ?: "unknown"
                    val errorType = e.javaClass.simpleName
                    scope.logError("TUN reader unexpected error", mapOf(
                        "error" to errorMessage,
                        "error_type" to errorType
                    ), e)

                    // Small delay before retrying
                    delay(10)
                }
            }

        } catch (e: CancellationException) {
            scope.logInfo("TUN reader cancelled")
            // Rethrowing lets the coroutine finish as cancelled instead of completing normally.
            throw e // Re-throw cancellation
        } catch (e: Exception) {
            // Other exceptions end the reader without requesting a disconnect.
            scope.logError("TUN reader fatal error", mapOf("error" to (e.message ?: "unknown")), e)
        } finally {
            // Close the TUN input stream
            try {
                // A failure to close is only logged, so the final stopped message is always
                // written.
                stream.close()
            } catch (e: Exception) {
                val errorMessage = e.message ?: "unknown"
                scope.logWarn("Error closing TUN input stream", mapOf("error" to errorMessage))
            }

            scope.logInfo("TUN reader coroutine stopped")
        }
    }
