/*
 * Runs a loop that reads SDWAN packets from a UDP connection, parses each one and acts on its
 * header type. Data packets are decrypted when needed and written to the TUN descriptor, and IP
 * fragments go through the manager's fragment queue and are written once reassembled. A close
 * packet starts a server-initiated disconnect on the service scope, and echo responses feed
 * heartbeat tracking. The loop runs while ConnectionManager's isDataFlowActive flag is true and
 * the coroutine is active, and it shares byte and packet counters, the fragment queue, the state
 * flow and the fatal-TUN flag with the manager. Errors are treated as expected shutdown, fatal TUN
 * I/O or retryable, and the TUN output stream is closed in finally on every exit path.
 */
package com.pelvafen.client.connection

import android.os.ParcelFileDescriptor
import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.network.UDPConnection
import com.pelvafen.client.protocol.IPFragment
import com.pelvafen.client.protocol.models.PacketType
import com.pelvafen.client.protocol.models.ProtocolState
import com.pelvafen.client.protocol.models.SDWANPacket
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * UDP receiver coroutine for SDWAN packet processing
 * Reads from UDP connection, parses SDWAN packets, writes IP payloads to TUN interface
 */
internal suspend fun CoroutineScope.runUdpReceiver(
    tunInterface: ParcelFileDescriptor,
    manager: ConnectionManager,
    connection: UDPConnection
) {
    logInfo("UDP receiver coroutine started")

    // One stream is created per receiver run and reused for every TUN write; the finally block
    // closes it however the loop ends.
    val tunOutputStream = FileOutputStream(tunInterface.fileDescriptor)

    // The outer try logs and rethrows cancellation, and it ends the receiver on any other
    // exception that escapes the per-iteration handlers.
    try {
        // Clearing isDataFlowActive stops the receiver at the next check, whether another
        // component clears it or this loop does after a fatal TUN write.
        while (manager.isDataFlowActive.get()) {
            // The coroutine is checked for cancellation on every pass, so a cancelled scope stops
            // the loop even when receive keeps returning quickly.
            ensureActive()
            // The per-iteration handlers keep a single failed receive from ending the loop; only
            // the break statements and a rethrown cancellation leave it.
            try {
                // Receive UDP packet; a failed result is rethrown to the handlers below, except a
                // receive timeout, which counts as no data
                val packetData = connection.receive().getOrElse { if (it is java.net.SocketTimeoutException) null else throw it }

                // A null or timed-out receive loops immediately with no delay, so pacing depends on
                // how long receive blocks.
                if (packetData == null) {
                    // No data available, continue to next iteration
                    continue
                }

                // A zero-length datagram is dropped before parsing and is not counted.
                if (packetData.isEmpty()) {
                    continue
                }

                // packetData is the complete SDWAN packet from UDPConnection
                val receivedData = packetData

                // Parse SDWAN packet
                val sdwanPacket = try {
                    // A parse failure drops only this datagram and the loop continues.
                    SDWANPacket.fromByteArray(receivedData)
                } catch (e: Exception) {
                    logError(
                        "Failed to parse SDWAN packet", mapOf(
                            "error" to (e.message ?: "unknown"),
                            "packet_size" to receivedData.size
                        )
                    )
                    continue
                }


                // Process based on packet type
                when (sdwanPacket.header.type) {
                    // All six data types share this path; manager.isEncryptedDataPacket decides
                    // whether to decrypt, not this list.
                    PacketType.DATA,
                    PacketType.DATA_ENCRYPTED,
                    PacketType.DATA_DUP,
                    PacketType.DATA_ENC_DUP,
                    PacketType.DATA_IPV6,
                    PacketType.SEGMENT_ROUTING -> {
                        // Decrypt data packets if encrypted
                        val ipPayload = if (manager.isEncryptedDataPacket(sdwanPacket.header.type)) {
                            // The encryption service is reached through the protocol handler.
                            val protocolHandler = manager.protocolHandler
                            if (protocolHandler == null) {
                                logError("No protocol handler available for decryption")
                                // With no handler the packet is dropped, so ciphertext is never
                                // written to TUN.
                                continue
                            }

                            try {
                                // The decryption service is fetched again for each packet, and a
                                // failure drops only this packet.
                                val encryptionService = protocolHandler.getEncryptionService()
                                encryptionService.decrypt(sdwanPacket.data)
                            } catch (e: Exception) {
                                logError(
                                    "Failed to decrypt data packet", mapOf(
                                        "error" to (e.message ?: "unknown"),
                                        "packet_type" to sdwanPacket.header.type.name
                                    )
                                )
                                continue
                            }
                        } else {
                            // Non-encrypted packet (DATA, DATA_DUP, IPv6, etc.)
                            sdwanPacket.data
                        }

                        // Write IP payload to TUN interface
                        try {
                            // An empty payload is skipped before the write, so it adds nothing to
                            // the counters.
                            if (ipPayload.isEmpty()) {
                                logError("Empty IP payload, skipping TUN write", mapOf("packet_type" to sdwanPacket.header.type.name))
                                continue
                            }
                            // The write happens before the counters change, so a failed write
                            // leaves them untouched.
                            tunOutputStream.write(ipPayload)
                            // For example, a 1400-byte payload adds 1400 to tunBytesWritten and 1
                            // to packetsProcessed.
                            manager.tunBytesWritten.addAndGet(ipPayload.size.toLong())
                            manager.packetsProcessed.incrementAndGet()
                        } catch (e: Exception) {
                            val errorMsg = e.message ?: "unknown"
                            // first_bytes shows up to the first 16 payload bytes as two-digit hex
                            // values separated by spaces, for diagnosing bad writes.
                            val debugDetails = mapOf(
                                "error" to errorMsg,
                                "ip_payload_size" to ipPayload.size,
                                "packet_type" to sdwanPacket.header.type.name,
                                "was_encrypted" to (sdwanPacket.header.type == PacketType.DATA_ENCRYPTED),
                                "first_bytes" to (if (ipPayload.isEmpty()) "empty" else ipPayload.take(16).joinToString(" ") { "%02x".format(it) })
                            )

                            // During disconnect, TUN write failures are not treated as unexpected
                            if (!manager.isDataFlowActive.get() || manager._state.value is VPNState.Disconnecting) {
                                // Expected during disconnect - don't treat as error
                                logInfo("TUN write failed during shutdown, stopping UDP receiver", debugDetails)
                                // A write failure during shutdown ends the receiver quietly and
                                // reports nothing to the UI.
                                break
                            }

                            // Treat fatal TUN I/O errors as network errors
                            if (manager.isFatalTunIoException(e)) {
                                // compareAndSet lets only the first fatal write notify the UI;
                                // later receivers that hit the same error just stop.
                                if (manager.tunFatalIoHandled.compareAndSet(false, true)) {
                                    logError("Failed to write IP payload to TUN interface (fatal)", debugDetails, e)
                                    // Only the first fatal write reports a network error through
                                    // the manager.
                                    manager.handleTunNetworkError("TUN write failed: $errorMsg")
                                } else {
                                    logWarn(
                                        "TUN write failed again after fatal handling, stopping UDP receiver",
                                        debugDetails
                                    )
                                }
                                // Stop receiving immediately on fatal write errors
                                manager.isDataFlowActive.set(false)
                                // Clearing the flag and cancelling the TUN reader job stops both
                                // traffic directions once TUN writes can no longer succeed.
                                manager.tunReaderJob?.cancel()
                                // After handling, the loop stops whether this receiver reported
                                // the error or found it already handled.
                                break
                            } else {
                                // Non-fatal error, log as error
                                logError("Failed to write IP payload to TUN interface", debugDetails, e)
                            }
                        }
                    }

                    // Each fragment payload is parsed and queued; addFragment returns null until a
                    // packet is complete, so most fragments cause no write.
                    PacketType.IP_FRAGMENT,
                    PacketType.IP_FRAGMENT_IPV6 -> {
                        // Handle IP fragment reassembly
                        try {
                            val fragment = IPFragment.parseFragment(sdwanPacket.data)
                            val reassembledPayload = manager.fragmentQueue.addFragment(fragment)

                            // A reassembled packet is written without decryption and counted once,
                            // not once per fragment.
                            if (reassembledPayload != null) {
                                // Complete reassembled packet, write to TUN (raw IP packet, no encryption)
                                tunOutputStream.write(reassembledPayload)

                                manager.tunBytesWritten.addAndGet(reassembledPayload.size.toLong())
                                manager.packetsProcessed.incrementAndGet()
                            }
                        } catch (e: Exception) {
                            // Parse, queue and write errors all land in this catch;
                            // isFatalTunIoException decides which of them count as TUN failures.
                            val errorMsg = e.message ?: "unknown"
                            val fragmentDetails = mapOf(
                                "error" to errorMsg,
                                "packet_type" to sdwanPacket.header.type.name,
                                "fragment_size" to sdwanPacket.data.size
                            )

                            if (!manager.isFatalTunIoException(e)) {
                                // A non-fatal error drops only this fragment and receiving
                                // continues.
                                logError("Failed to process fragment packet", fragmentDetails, e)
                                continue
                            }

                            // If this is a fatal TUN error during normal operation, trigger disconnect
                            if (manager.isDataFlowActive.get() &&
                                manager._state.value !is VPNState.Disconnecting
                            ) {
                                logError(
                                    "Fragment TUN write fatal IO error - triggering disconnect",
                                    fragmentDetails,
                                    e
                                )
                                // Unlike the data-packet path, this branch neither sets
                                // tunFatalIoHandled nor clears isDataFlowActive; it asks the
                                // manager for a disconnect and cancels the TUN reader.
                                manager.requestDisconnectDueToTunIoError("Fragment TUN write failed: $errorMsg")
                                manager.tunReaderJob?.cancel()
                            } else {
                                // During shutdown, just stop without triggering another disconnect
                                logInfo("Fragment TUN write failed during shutdown, stopping UDP receiver", fragmentDetails)
                            }
                            // A fatal TUN error on a fragment ends the receiver, both in normal
                            // operation and during shutdown.
                            break
                        }
                    }

                    // The receiver does not break on a close packet; it keeps looping until the
                    // disconnect clears isDataFlowActive or cancels it.
                    PacketType.CLOSE -> {
                        logInfo("UDP receiver: Server close packet received", mapOf(
                            "packet_type" to (sdwanPacket.header.type.name),
                            "session_id" to (sdwanPacket.header.sessionID),
                            "token" to (sdwanPacket.header.token)
                        ))

                        // Update protocol state to handle server-initiated disconnect
                        val protocolHandler = manager.protocolHandler
                        if (protocolHandler != null) {
                            try {
                                // Moving the protocol state to CLOSED happens first; if it fails,
                                // the error is logged and the disconnect still goes ahead.
                                protocolHandler.stateMachine.setState(
                                    ProtocolState.CLOSED,
                                    "Server sent close packet"
                                )
                                logInfo("Protocol state updated to CLOSED due to server close packet")
                            } catch (e: Exception) {
                                logError(
                                    "Failed to update protocol state on close packet", mapOf(
                                        "error" to (e.message ?: "unknown")
                                    ), e
                                )
                            }
                        }

                        // Server-initiated disconnects execute the full disconnect process
                        logInfo("Server initiated disconnect - executing full disconnect process")

                        // Execute the full disconnect process in a coroutine to avoid blocking
                        manager.serviceScope.launch(Dispatchers.IO) {
                            // The disconnect is launched on manager.serviceScope, not as a child
                            // of this receiver's coroutine, so the receive loop returns to reading
                            // at once.
                            try {
                                // Start UI timeout to ensure user gets feedback
                                val uiTimeoutJob = manager.serviceScope.launch {
                                    // This is a 30000 ms (30 s) watchdog. If the state is still
                                    // Disconnecting when it fires, the state becomes Error so the
                                    // UI does not stay waiting.
                                    delay(30000)
                                    if (manager._state.value is VPNState.Disconnecting) {
                                        logError("UI timeout reached for server-initiated disconnect")
                                        manager.updateVPNState(
                                            VPNState.Error(
                                                VPNServiceError.ConnectionFailed("Server disconnected - cleanup timed out")
                                            )
                                        )
                                    }
                                }

                                // Execute the full disconnect process
                                handleServerInitiatedDisconnect(manager)

                                // Cancel UI timeout
                                uiTimeoutJob.cancel()
                                // The watchdog is cancelled once handleServerInitiatedDisconnect
                                // returns, so only a disconnect that runs longer than 30 s
                                // triggers it.
                                logInfo("Server-initiated disconnect completed")

                            } catch (e: Exception) {
                                // If the disconnect throws, the VPN state is set to a
                                // connection-failed error instead of being left as it was.
                                logError(
                                    "Failed to process server-initiated disconnect", mapOf(
                                        "error" to (e.message ?: "unknown")
                                    ), e
                                )

                                // Show disconnect error for server-initiated failures
                                manager.updateVPNState(
                                    VPNState.Error(
                                        VPNServiceError.ConnectionFailed("Server disconnected: Cleanup failed")
                                    )
                                )
                            }
                        }
                    }

                    // Echo responses update the heartbeat manager if there is one; otherwise the
                    // protocol state machine records the heartbeat.
                    PacketType.ECHO_RESPONSE -> {
                        // Update heartbeat manager first (primary ECHO handler)
                        val heartbeatManager = manager.heartbeatManager
                        if (heartbeatManager != null) {
                            heartbeatManager.processEchoResponse(sdwanPacket)
                        } else {
                            // Fallback to protocol state machine if heartbeat manager not available
                            val protocolHandler = manager.protocolHandler
                            // With neither a heartbeat manager nor a protocol handler, the echo is
                            // ignored.
                            protocolHandler?.stateMachine?.updateHeartbeat()
                        }
                    }

                    else -> {
                        // Other control packets are only logged here
                        logDebug("UDP receiver: Control packet received", mapOf(
                            "packet_type" to (sdwanPacket.header.type.name),
                            "session_id" to (sdwanPacket.header.sessionID),
                            "token" to (sdwanPacket.header.token)
                        ))
                    }
                }
            } catch (e: java.net.SocketException) {
                // Check if this is an expected error during shutdown
                if (!manager.isDataFlowActive.get() ||
                    e.message?.contains("Bad file descriptor") == true ||
                    e.message?.contains("EBADF") == true ||
                    !connection.isConnected()
                ) {
                    // Any one of the four checks marks the error as shutdown, for example an EBADF
                    // message after the socket was closed from another thread.
                    logInfo(
                        "UDP socket closed during shutdown", mapOf(
                            "error_message" to (e.message ?: "unknown"),
                            "data_flow_active" to manager.isDataFlowActive.get(),
                            "connection_state" to connection.isConnected()
                        )
                    )
                    // A socket error during shutdown ends the receiver without reporting any
                    // network error.
                    break
                }

                logError(
                    "UDP receiver socket error", mapOf(
                        "error" to (e.message ?: "unknown"),
                        "error_type" to e.javaClass.simpleName
                    ), e
                )

                // Report network errors while connected
                val errorMessage = e.message ?: ""
                // The error reaches the manager only when its message counts as
                // network-unreachable and the current state is connected; other socket errors are
                // just logged.
                val currentState = manager._state.value
                if (manager.isNetworkUnreachableError(errorMessage) &&
                    currentState.isConnected()
                ) {
                    logWarn("Network error detected in UDP receiver, notifying UI for reconnect", mapOf(
                        "error_message" to errorMessage,
                        "current_state" to (currentState.flutterStatusString)
                    ))
                    // After reporting, the loop waits 10 ms and retries the receive rather than
                    // stopping.
                    manager.handleTunNetworkError(errorMessage)
                }

                // Retry on next iteration after a short delay
                delay(10)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation during shutdown - propagate immediately
                throw e
            } catch (e: Exception) {
                // Log unexpected errors with more details
                logError(
                    "UDP receiver unexpected error", mapOf(
                        "error" to (e.message ?: "unknown"),
                        "error_type" to e.javaClass.simpleName
                    ), e
                )

                // Small delay to prevent tight error loop, then continue
                delay(10)
            }
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrowing lets the launching scope see the cancellation complete as usual.
        logInfo("UDP receiver cancelled")
        throw e
    } catch (e: Exception) {
        // Any other exception that escapes the loop ends the receiver after logging, and the VPN
        // state is not changed here.
        logError(
            "UDP receiver fatal error", mapOf(
                "error" to (e.message ?: "unknown")
            ), e
        )
    } finally {
        try {
            // The close runs on cancellation and on error as well, and a failed close is only
            // logged.
            tunOutputStream.close()
        } catch (e: Exception) {
            logWarn(
                "Error closing TUN output stream", mapOf(
                    "error" to (e.message ?: "unknown")
                )
            )
        }

        // This is logged last on every exit path, after the stream close.
        logInfo("UDP receiver coroutine stopped")
    }
}
