/*
 * Wraps a payload as a data packet and sends it on the given UdpSession. Any failure is logged as
 * a warning and swallowed, so the caller never sees an exception.
 */
package app.tunnel

import app.network.UdpSession
import routing.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlin.collections.mapOf

/**
 * DNS 隧道回流体 —— 将数据封装为数据包后经 UDP 会话重新发送
 */
internal class DnsTunnelReinject(
    private val service: SdwanClient,
    private val payload: ByteArray,
    private val sender: UdpSession,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val packet = SdwanClient.createDataPacket(service, payload)
            // The wire buffer is the serialized header followed directly by the body bytes.
            val buffer = packet.header.toByteArray() + packet.body
            sender.send(buffer)
        } catch (e: Exception) {
            Logger2.logWarning(
                scope,
                "dns tunnel reinject failed",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                ),
                null,
            )
        }
    }
}
