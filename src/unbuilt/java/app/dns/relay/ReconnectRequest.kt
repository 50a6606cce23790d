package app.dns.relay

import com.pelvafen.client.infrastructure.error.ErrorCode
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class ReconnectRequest(
    private val lockDurationMs: Long,
    private val service: MobileVpnService,
    private val reason: String
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val currentState = service.engine.stateStore.stateFlow.value
            val logContext = mutableMapOf<String, Any>(
                "current_state" to currentState.label,
                "reason" to reason
            )

            // Lock duration is logged only for screen-lock recovery with a positive duration. Zero
            // or negative values are left out.
            if (reason == "screen_lock_recovery" && lockDurationMs > 0) {
                logContext["lock_duration_ms"] = lockDurationMs
                // Converts to fractional minutes, for example 90000 ms gives 1.5.
                logContext["lock_duration_minutes"] = lockDurationMs / (1000.0 * 60.0)
            }

            Logger2.info(scope, "VPN reconnection requested", logContext)

            // Reads the state again rather than reusing currentState, then falls back to
            // selectBestServer when no server is recorded.
            val currentServer = service.engine.stateStore.stateFlow.value.server ?: service.adapter.selectBestServer()
            // With no server from either source, ServerUnavailable is published and no connect is
            // attempted.
            if (currentServer == null) {
                val error = VPNServiceError.ServerUnavailable(
                    "No server available for reconnection",
                    null,
                    false,
                    ErrorCode.NETWORK_UNREACHABLE
                )
                service.engine.publishError(error)
                return
            }

            val serverId = currentServer.serverId
            // Failures that are not VPNServiceError become ReconnectionFailed with attemptNumber
            // 1, since this request makes a single attempt.
            service.engine.connect(currentServer).fold(
                onSuccess = {
                    val successLog = mapOf(
                        "server_id" to serverId,
                        "server_name" to currentServer.displayName
                    )
                    Logger2.info(scope, "VPN reconnection successful", successLog)
                },
                onFailure = { throwable ->
                    val failLog = mapOf(
                        "server_id" to serverId,
                        "error" to (throwable.message ?: "unknown")
                    )
                    Logger2.error(scope, "VPN reconnection failed", failLog, throwable)
                    val error = throwable as? VPNServiceError
                        ?: VPNServiceError.ReconnectionFailed(
                            attemptNumber = 1,
                            cause = throwable.message,
                            reason = "Reconnection failed: ${throwable.message}"
                        )
                    service.engine.publishError(error)
                }
            )
        } catch (e: Exception) {
            // Exceptions escaping the Result, such as from selectBestServer, are also published as
            // ReconnectionFailed.
            Logger2.error(scope, "Failed to handle reconnect request", emptyMap(), e)
            service.engine.publishError(
                VPNServiceError.ReconnectionFailed(
                    attemptNumber = 1,
                    cause = e.message,
                    reason = "Reconnect request failed: ${e.message}"
                )
            )
        }
    }
}
