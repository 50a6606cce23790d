/*
 * Pumps packets from the TUN device into a UDP session until the service's connection flag clears,
 * the scope is cancelled or a fatal read error occurs. Each read packet goes through the service's
 * packet inspector, which either answers it locally, drops it, or passes it on to be encapsulated
 * and sent. The loop relies on shared service state (connection, stopping, connectionState,
 * counters) and calls back into the service to disconnect, cancel the session job and report
 * network errors.
 */
package app.tunnel

import android.os.ParcelFileDescriptor
import app.filter.PacketAction
import app.network.UdpSession
import app.server.Connected
import app.server.Disconnected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import routing.Logger2
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Reads packets from the TUN interface and forwards them through the UDP session
 * while the service keeps the connection running.
 */
class TunReaderCoroutine(
    private val tunDescriptor: ParcelFileDescriptor,
    private val sink: UdpSession,
    private val service: SdwanClient
) {
    suspend fun run(scope: CoroutineScope) {
        Logger2.info(scope, "TUN reader coroutine started")

        // One reusable buffer serves every read, so each packet must be copied out before the next
        // read overwrites it.
        val buf = ByteArray(32768)
        val inputStream = FileInputStream(tunDescriptor.fileDescriptor)

        try {
            // The flag is re-checked once per packet, so clearing it stops the reader only after
            // the current blocking read returns.
            while (service.connection.get()) {
                scope.coroutineContext.ensureActive()

                try {
                    // Blocking read on the IO dispatcher, interrupted when the coroutine is cancelled
                    val n = runInterruptible(Dispatchers.IO) {
                        inputStream.read(buf)
                    }

                    // A negative count means end of stream. It counts as a failure only while the
                    // service still expects to run: connection flag set, state not Disconnected,
                    // not stopping. Otherwise it is a normal part of shutdown.
                    if (n <= 0) {
                        if (service.connection.get() &&
                            service.connectionState.value !is Disconnected &&
                            !service.stopping.get()
                        ) {
                            Logger2.error(
                                scope,
                                "TUN interface reached end of stream unexpectedly - triggering disconnect",
                                mapOf("bytes_read" to n)
                            )
                            service.handleTunDisconnect("TUN read end-of-stream (bytesRead=$n)")
                            // Cancelling the session job after reporting the disconnect tears down
                            // the rest of the session.
                            service.sessionJob?.cancel()
                        } else {
                            Logger2.info(scope, "TUN interface reached end of stream during shutdown, stopping reader")
                        }
                        break
                    }

                    // This counts every byte read from TUN, including packets later dropped or
                    // answered locally.
                    service.rxBytes.addAndGet(n.toLong())

                    val protocol = service.protocolClient
                    if (protocol != null && protocol.isDataReady()) {
                        try {
                            // The packet is copied because buf is reused. For example, n = 1500
                            // gives a 1500-byte array independent of the buffer.
                            val packet = buf.copyOfRange(0, n)
                            val decision = service.packetInspector().inspect(packet)
                            // Packets that are not passed through are handled locally
                            if (decision.action != PacketAction.PASSTHROUGH) {
                                // A RESPOND decision writes its response back to TUN, and a null
                                // response writes nothing. Any other non-passthrough action drops
                                // the packet silently.
                                if (decision.action == PacketAction.RESPOND) {
                                    decision.response?.let { service.writeToTun(it) }
                                }
                                continue
                            }

                            val frame = service.encapsulate(packet)
                            // The serialized header and the payload are joined into one new array,
                            // so each packet is sent as a single datagram.
                            val result = sink.send(frame.header.toBytes() + frame.payload)
                            if (result.isFailure) {
                                val error = result.exceptionOrNull()
                                val message = error?.message ?: "unknown"
                                Logger2.error(
                                    scope,
                                    "TUN reader: Failed to send packet to UDP tunnel",
                                    mapOf(
                                        "error" to message,
                                        "error_type" to (error?.javaClass?.simpleName ?: "unknown")
                                    )
                                )
                                // A failed send drops the packet without retrying. The UI is told
                                // to reconnect only for errors the service classes as network
                                // errors, and only while the state is Connected.
                                if (service.isNetworkError(message) &&
                                    service.connectionState.value is Connected
                                ) {
                                    Logger2.warn(
                                        scope,
                                        "Network error detected in TUN data forwarding, notifying UI for reconnect",
                                        mapOf(
                                            "error_message" to message,
                                            "current_state" to service.connectionState.value.label
                                        )
                                    )
                                    service.notifyNetworkError(message)
                                }
                            } else {
                                // The sent count rises only on a successful send, so it stays
                                // below the number of reads whenever packets are dropped.
                                service.packetsSent.incrementAndGet()
                            }
                        } catch (e: Exception) {
                            Logger2.errorWithCause(
                                scope,
                                "TUN reader: Failed to process packet",
                                mapOf("error" to (e.message ?: "unknown"), "packet_size" to n),
                                e
                            )
                        }
                    } else {
                        // Without a data-ready protocol each packet is dropped, and one warning is
                        // logged per packet.
                        Logger2.warn(
                            scope,
                            "TUN reader: Protocol not connected, dropping packet",
                            mapOf(
                                "packet_size" to n,
                                "protocol_available" to (protocol != null),
                                "protocol_connected" to (protocol?.isDataReady() ?: false)
                            )
                        )
                    }
                } catch (e: IOException) {
                    // Failures while processing a packet are caught by the inner handler. This
                    // branch therefore sees failures from the read and the few calls outside that
                    // handler.
                    if (service.connection.get() && !service.stopping.get()) {
                        if (!service.isFatalReadError(e)) {
                            Logger2.errorWithCause(
                                scope,
                                "TUN reader IO error",
                                mapOf("error" to (e.message ?: "unknown"), "error_type" to e.javaClass.simpleName),
                                e
                            )
                            // Non-fatal read errors wait 10 ms before retrying, so a repeating
                            // error does not spin the loop.
                            delay(10)
                            continue
                        }
                        Logger2.errorWithCause(
                            scope,
                            "TUN reader fatal IO error - triggering disconnect",
                            mapOf("error" to (e.message ?: "unknown"), "error_type" to e.javaClass.simpleName),
                            e
                        )
                        service.handleTunDisconnect("TUN read failed: ${e.message ?: "unknown"}")
                        service.sessionJob?.cancel()
                    } else {
                        Logger2.info(scope, "TUN interface closed during shutdown")
                    }
                    break
                } catch (e: Exception) {
                    // Any other error skips the current packet and the loop continues after a
                    // short pause.
                    Logger2.errorWithCause(
                        scope,
                        "TUN reader unexpected error",
                        mapOf("error" to (e.message ?: "unknown"), "error_type" to e.javaClass.simpleName),
                        e
                    )
                    delay(10)
                }
            }
        } catch (e: CancellationException) {
            Logger2.info(scope, "TUN reader cancelled")
            // Rethrowing keeps cancellation propagating to the caller instead of ending run
            // normally.
            throw e
        } catch (e: Exception) {
            // Other escaping errors are logged and swallowed, so run returns normally.
            Logger2.errorWithCause(scope, "TUN reader fatal error", mapOf("error" to (e.message ?: "unknown")), e)
        } finally {
            try {
                // A failure while closing is only logged, so the stop message below is still
                // written.
                inputStream.close()
            } catch (e: Exception) {
                Logger2.warn(scope, "Error closing TUN input stream", mapOf("error" to (e.message ?: "unknown")))
            }
            Logger2.info(scope, "TUN reader coroutine stopped")
        }
    }
}
