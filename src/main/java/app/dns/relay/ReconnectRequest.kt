/*
 * Handles one VPN reconnection request. It logs the engine's current state and the reason, picks a
 * server, and makes a single reconnect or connect attempt through the engine. Any failure is
 * reported to the engine instead of being thrown. The server is the one the engine is connected
 * to, or else the monitor's best choice; with neither, no attempt is made. Success is only logged.
 */
package app.dns.relay

import com.pelvafen.client.infrastructure.error.VPNErrorCode
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope

class ReconnectRequest(
    private val lockDurationMs: Long,
    private val service: MobileVpnService,
    private val reason: String
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val currentState = service.engine.getState().value
            val logContext = mutableMapOf<String, Any>(
                "current_state" to currentState.getName(),
                "reason" to reason
            )

            // Lock duration is logged only for screen_lock_recovery with a positive duration; for
            // example, 90000 ms is logged as 1.5 minutes.
            if (reason == "screen_lock_recovery" && lockDurationMs > 0) {
                logContext["lock_duration_ms"] = lockDurationMs
                logContext["lock_duration_minutes"] = lockDurationMs / (1000.0 * 60.0)
            }

            logInfo("VPN reconnection requested", logContext)

            val state = service.engine.getState().value
            // A connected server takes priority; selectBestServer is asked only when
            // getConnectedServer returns null.
            val currentServer = state.getConnectedServer() ?: service.monitor.selectBestServer()
            // With no server at all, ServerUnavailable with NETWORK_UNREACHABLE is reported and
            // run returns without touching the tunnel.
            if (currentServer == null) {
                val error = VPNServiceError.ServerUnavailable(
                    "No server available for reconnection",
                    null,
                    false,
                    VPNErrorCode.NETWORK_UNREACHABLE
                )
                service.engine.reportError(error)
                return
            }

            val serverId = currentServer.id
            // Failures that are not VPNServiceError become ReconnectionFailed with attemptNumber
            // 1, since this request makes a single attempt. A live tunnel is torn down and brought
            // up again, as connect() would keep it as it is.
            val result = if (state.isConnected()) service.engine.performInternalReconnection(reason) else service.engine.connect(currentServer)
            // A failure that already is a VPNServiceError is reported unchanged, so its own type
            // and code reach the engine.
            result.fold(
                onSuccess = {
                    val successLog = mapOf(
                        "server_id" to serverId,
                        "server_name" to currentServer.getDisplayName()
                    )
                    logInfo("VPN reconnection successful", successLog)
                },
                onFailure = { throwable ->
                    val failLog = mapOf(
                        "server_id" to serverId,
                        "error" to (throwable.message ?: "unknown")
                    )
                    logError("VPN reconnection failed", failLog, throwable)
                    val error = throwable as? VPNServiceError
                        ?: VPNServiceError.ReconnectionFailed(
                            "Reconnection failed: ${throwable.message}",
                            1,
                            throwable.message
                        )
                    service.engine.reportError(error)
                }
            )
        } catch (e: Exception) {
            // Catches exceptions thrown outside the Result, for instance by getState or
            // selectBestServer, and reports them as ReconnectionFailed with attemptNumber 1.
            logError("Failed to handle reconnect request", emptyMap(), e)
            service.engine.reportError(
                VPNServiceError.ReconnectionFailed(
                    "Reconnect request failed: ${e.message}",
                    1,
                    e.message
                )
            )
        }
    }
}
