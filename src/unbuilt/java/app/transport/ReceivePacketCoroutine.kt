package app.transport

import java.net.DatagramSocket

/**
 * Receives from [socket] through [TunnelClient.receivePacket] and returns its result.
 */
suspend fun TunnelClient.receivePacketCoroutine(socket: DatagramSocket): Any? = receivePacket(socket)
