/*
 * Tears down the VPN session while holding the manager's operation mutex, and publishes the
 * running coroutine's Job as the active operation. If the state is already Disconnected, it logs
 * and returns early. Otherwise the state goes to Disconnecting, and the monitors and tunnel are
 * stopped before the UDP socket closes. Pending retries are then cancelled, connection details are
 * cleared, and the state ends as Disconnected.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext

/**
 * Disconnect body; acquires [ConnectionManager.operationMutex] itself.
 *
 * VPN teardown ordering:
 * 1. stopHeartbeat
 * 2. stopTrafficMonitoring
 * 3. stopNetworkInterfaceMonitoring
 * 4. cleanupTunnelResources
 * 5. udpConnection.close
 * 6. protocolHandler = null
 * 7. errorHandler.cancelPendingRetries
 * 8. currentServer = null
 * 9. state = Disconnected
 */
internal suspend fun ConnectionManager.disconnectLocked(
    scope: CoroutineScope,
    disconnectStartTime: Long,
    reason: DisconnectReason,
) {
    // The kotlinx Mutex is not reentrant, so a caller that already holds operationMutex would
    // suspend here forever.
    operationMutex.lock()
    try {
        activeOperationJob = coroutineContext[Job]

        // Check if already disconnected
        if (_state.value is VPNState.Disconnected) {
            // Wall-clock milliseconds since the caller's start time; for example, a start of 1000
            // and a now of 1250 log 250.
            val duration = System.currentTimeMillis() - disconnectStartTime
            scope.logInfo("Already disconnected, returning success", mapOf("duration_ms" to duration))
            return
        }

        // Update state to disconnecting
        updateVPNState(VPNState.Disconnecting)
        scope.logInfo("State updated to disconnecting")

        // Order: heartbeat → traffic → NI monitor → tunnel → UDP → proto → error → server
        stopHeartbeat()
        scope.logInfo("Heartbeat stopped")

        stopTrafficMonitoring()
        scope.logInfo("Traffic monitoring stopped")

        stopNetworkInterfaceMonitoring()
        scope.logInfo("Network interface monitoring stopped")

        cleanupTunnelResources()
        scope.logInfo("Tunnel resources cleaned up")

        // UDP close followed by protocol teardown
        udpConnection?.close()
        // The safe call skips close when no connection exists, and nulling the field keeps later
        // code from reusing a closed socket.
        udpConnection = null
        scope.logInfo("UDP connection closed")
        protocolHandler = null
        scope.logInfo("Protocol handler cleared")

        errorHandler.cancelPendingRetries()

        currentServer = null
        connectionPhysicalInterface = null
        connectionPhysicalIP = null
        scope.logInfo("Server reference and interface info cleared")

        // Final state update
        updateVPNState(VPNState.Disconnected)

        val duration = System.currentTimeMillis() - disconnectStartTime
        scope.logInfo(
            "VPN disconnected successfully",
            mapOf(
                "reason" to reason.name,
                "total_duration_ms" to duration,
            )
        )

        activeOperationJob = null
    } finally {
        // This runs on every exit, including the early return and any exception or cancellation
        // from a teardown step.
        operationMutex.unlock()
    }
}
