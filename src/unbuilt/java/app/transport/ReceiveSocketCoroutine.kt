package app.transport

import java.net.DatagramSocket

/**
 * Receives from [socket] through [TunnelClient.receivePacket] and returns its result.
 */
suspend fun TunnelClient.receiveSocketCoroutine(socket: DatagramSocket): Any? = receivePacket(socket)
