/*
 * Sends one payload through the given session as a suspending task.
 */
package app.tunnel2

class SendBytesTask(private val session: SRRuntime, private val payload: ByteArray) {
    suspend fun run() {
        session.sendPacket(payload)
    }
}
