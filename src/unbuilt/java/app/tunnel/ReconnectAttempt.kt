/*
 * Runs one reconnection to the client's current server under a trigger label and returns success
 * or a ReconnectionFailed failure.
 */
package app.tunnel

import com.pelvafen.client.infrastructure.error.VPNServiceError
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

private suspend fun ReconnectAttempt(
    trigger: String,
    mgr: SdwanClient,
    scope: CoroutineScope,
): Result<Unit> {
    // With no current server it fails at once, without calling handleConnectionFailure.
    val server = mgr.currentServer
        ?: return Result.failure(
            VPNServiceError.ReconnectionFailed("No server information available for reconnection")
        )

    Logger2.info(
        scope,
        "Starting internal reconnection",
        mapOf("reason" to trigger, "server_id" to server.serverId),
    )

    return try {
        mgr.autoReconnect(server, trigger)
        Result.success(Unit)
    } catch (e: Exception) {
        Logger2.error(
            scope,
            "Internal reconnection failed",
            mapOf("reason" to trigger, "server_id" to server.serverId),
            e,
        )
        // The same error object is reported to handleConnectionFailure as a reconnection and
        // returned to the caller.
        val error = VPNServiceError.ReconnectionFailed("Reconnection failed: ${e.message}", 1, e.message)
        mgr.handleConnectionFailure(
            error = error,
            server = server,
            isReconnection = true,
        )
        Result.failure(error)
    }
}
