/*
 * Handles a request to switch to group groupId. It checks VPN permission, goes on only when
 * permissionState holds an UpstreamEntry, then runs the switch through engine.runOnDispatcher.
 * Every failure is logged and reported to the engine rather than thrown.
 */
package app.dns.relay

import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class ConnectSrRequest(
    private val groupId: Int,
    private val service: MobileVpnService
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            Logger2.info(scope, "SR connection requested", mapOf("group_id" to groupId))

            // Runs before permissionState is read, so the check at the next step sees the state as
            // it is after this call.
            MobileVpnService.checkVpnPermission(service)

            val state = service.permissionState.value
            // Any other state publishes PermissionDenied and stops before any switch is tried.
            if (state !is UpstreamEntry) {
                service.engine.publishError(VPNServiceError.PermissionDenied())
                return
            }

            // Failures that are not a VPNServiceError are wrapped as ConnectionFailed, with the
            // message prefixed by SR switch failed.
            service.engine.runOnDispatcher(groupId).fold(
                onSuccess = { Logger2.info(scope, "SR switch completed", mapOf("group_id" to groupId)) },
                onFailure = { throwable ->
                    Logger2.error(scope, "SR switch failed", mapOf("group_id" to groupId, "error" to (throwable.message ?: "unknown")), throwable)
                    val error = throwable as? VPNServiceError
                        ?: VPNServiceError.ConnectionFailed(message = "SR switch failed: ${throwable.message}")
                    service.engine.reportVpnError(error)
                }
            )
        } catch (e: Exception) {
            Logger2.error(scope, "Failed to handle connectSR request", mapOf("group_id" to groupId), e)
            service.engine.reportVpnError(
                VPNServiceError.ConnectionFailed(message = "SR connect request failed: ${e.message}")
            )
        }
    }
}
