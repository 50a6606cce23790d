package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Full internal disconnect with a 35s timeout; on failure the tunnel and the UDP connection are
 * still released and the state is set to disconnected.
 */
internal suspend fun ConnectionManager.disconnectWithTimeout(
    scope: CoroutineScope,
    reason: DisconnectReason,
): Result<Unit> {
    val disconnectStartTime = System.currentTimeMillis()
    scope.logInfo(
        "Starting ConnectionManager disconnect",
        mapOf(
            "reason" to reason.name,
            "current_state" to _state.value.flutterStatusString,
            "start_time" to disconnectStartTime,
        )
    )

    return try {
        // The 35000 ms limit covers waiting for operationMutex too, so a long connect holding the
        // lock can make this time out before any teardown runs.
        withTimeout(35000) {
            disconnectLocked(scope, disconnectStartTime, reason)
        }
        Result.success(Unit)
    } catch (e: Exception) {
        val duration = System.currentTimeMillis() - disconnectStartTime
        scope.logError(
            "Disconnection failed",
            mapOf(
                "reason" to reason.name,
                "total_duration_ms" to duration,
            ),
            e
        )
        // Even if there's an error, release the tunnel and the UDP connection and update state to
        // disconnected
        cleanupTunnelResources()
        udpConnection?.close()
        udpConnection = null
        updateVPNState(VPNState.Disconnected)
        // Timeouts arrive here as TimeoutCancellationException, an Exception subclass, and are
        // reported as this error.
        Result.failure(VPNServiceError.InterfaceError("Disconnection cleanup failed: ${e.message}"))
    }
}
