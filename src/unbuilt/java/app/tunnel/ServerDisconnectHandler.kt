/*
 * Runs the session change with a server-initiated reason and logs the outcome. Failure can arrive
 * as a failed result or as a thrown exception. Both are logged and neither is rethrown.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import routing.Logger2

internal suspend
fun CoroutineScope.handleServerDisconnect(owner: TunnelSession) {
    try {
        val result = owner.runWithIoContext(ChangeReason.ServerInitiated)
        if (result.isSuccess) {
            Logger2.logInfo(this, "Server-initiated disconnect completed successfully")
        } else {
            // A failed result that carries no exception is logged with the message "unknown".
            val error = result.exceptionOrNull()
            Logger2.logError(this,
                "Server-initiated disconnect failed",
                mapOf("error" to (error?.message ?: "unknown")),
                null
            )
        }
    } catch (e: Exception) {
        Logger2.logError(this,
            "Failed to handle server-initiated disconnect",
            mapOf("error" to (e.message ?: "unknown")),
            e
        )
    }
}
