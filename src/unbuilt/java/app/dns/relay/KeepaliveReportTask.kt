package app.dns.relay

import app.keepalive2.KeepaliveManager2
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

/**
 * Fires the SR connect keepalive report.
 *
 * Swallows exceptions; a failure is only logged as a warning.
 */
class KeepaliveReportTask(
    private val keepAliveService: KeepaliveManager2,
    private val relayScope: CoroutineScope,
) {
    suspend fun run() {
        // Only Exception is caught; any other Throwable propagates to the caller.
        try {
            keepAliveService.triggerKeepalive()
        } catch (e: Exception) {
            // Unlike the teardown logs, the exception itself is not attached here, only its
            // message.
            val errorMessage = e.message ?: "unknown"
            Logger2.warn(
                scope = relayScope,
                message = "Failed to fire SR connect keepalive report",
                details = mapOf("error" to errorMessage),
            )
        }
    }
}
