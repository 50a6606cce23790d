/*
 * Starts an SR connection for a group id by sending an intent to MobileVpnService. When the
 * current state is Disconnected, it first waits on awaitDisconnected. It then re-reads the state,
 * rejects the request if a transition is in progress, and resolves the group through
 * StateRegistry. A success result means only that the intent was dispatched, not that a connection
 * exists. The response map can carry interface info when the service has any.
 */
package app.vpn2

import android.content.Intent
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import app.server.Disconnected
import app.tunnel2.StateRegistry
import routing.Logger2

class ConnectSrAction(private val groupId: Int, private val service: FilterManager) {

    suspend fun run(scope: CoroutineScope): Result<Map<String, Any>> {
        return try {
            Logger2.info(scope, "Processing connectSR request", mapOf("group_id" to groupId))
            val currentState = service.vpnComponent.commandChannel.state.value
            if (currentState is Disconnected) {
                Logger2.notice(scope, "Waiting for ongoing disconnection to complete before SR connect")
                // A false return is treated as a timeout and aborts the request before the
                // transition check.
                if (!service.awaitDisconnected()) {
                    Logger2.severe(scope, "Timeout waiting for disconnection to complete", null)
                    return Result.failure(Exception("Timeout waiting for disconnection to complete"))
                }
            }

            val vpnClient = service.vpnComponent
            val ctx = service.context
            // The state is read again here because it may have changed while awaitDisconnected was
            // waiting.
            val state = vpnClient.commandChannel.state.value
            if (state.isInTransition()) {
                val errorMessage = "Cannot connect while another operation is in progress: ${state.getLabel()}"
                Logger2.warn(scope, errorMessage, mapOf("current_state" to state.getLabel()), null)
                return Result.failure(Exception(errorMessage))
            }


            // The group is looked up only to reject unknown ids and to log its name; only groupId
            // goes into the intent.
            val selectedGroup = StateRegistry.findById(groupId)
            if (selectedGroup == null) {
                val errorMessage = "SR group not found: $groupId"
                Logger2.warn(scope, errorMessage, mapOf("group_id" to groupId), null)
                return Result.failure(Exception(errorMessage))
            }

            Logger2.info(scope, "Found SR group, dispatching ACTION_CONNECT_SR", mapOf("group_id" to groupId, "group_name" to selectedGroup.name))


            val connectIntent = Intent(ctx, MobileVpnService::class.java).apply {
                action = "com.pelvafen.client.CONNECT_SR"
                putExtra("group_id", groupId)
            }
            // The intent is handed off and this call does not wait for the service to handle it.
            ctx.startService(connectIntent)


            val response = mutableMapOf<String, Any>(
                "success" to true,
                "message" to "SR connection initiated",
                "group_id" to groupId,
                "mode" to "sr"
            )

            // This is fetched right after dispatch without waiting for the service to act, and the
            // key is left out when the result is null.
            service.fetchSrInterfaceInfo()?.let { interfaceInfo ->
                response["interface_info"] = interfaceInfo.toMap()
            }

            Logger2.info(scope, "connectSR intent dispatched", mapOf("group_id" to groupId))
            Result.success(response)
        } catch (e: Exception) {
            // Exceptions from startService or fetchSrInterfaceInfo end up here as a failure
            // result.
            Logger2.error(scope, "connectSR operation failed", mapOf("group_id" to groupId), e)
            Result.failure(e)
        }
    }
}
