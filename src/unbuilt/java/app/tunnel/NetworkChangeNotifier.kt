/*
 * Notifies the UI through the owner's event sink that a network interface change requires an SR
 * reconnect. This happens only when the client is Connected and its mode is a ConnectedState;
 * otherwise the change is logged as ignored. The state is read once from stateFlow, so the payload
 * reflects that single snapshot even if the state changes meanwhile.
 */
package app.tunnel

import app.server.ConnectedState
import app.server.Connected
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class NetworkChangeNotifier(private val owner: SdwanClient, private val changeType: String) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        val currentState = owner.stateFlow.value
        val connectedState = currentState as? Connected
        val srState = connectedState?.mode as? ConnectedState
        if (srState == null) {
            Logger2.info(owner, "SR network change ignored: not connected in SR mode", mapOf("reason" to changeType))
            return
        }
        // Errors from building the payload or from the event sink are logged with the change type
        // and swallowed, so run never throws from here.
        try {
            val currentGroupId = srState.groupId
            Logger2.info(owner, "SR network change detected, notifying UI for reconnect")

            val notificationData = mapOf(
                "change_type" to changeType,
                "group_id" to currentGroupId,
                "group_name" to srState.groupName,
                "current_state" to currentState.getStatus()
            )

            owner.eventSink.log(
                level = "network_interface_change",
                message = "Network interface configuration has changed, SR reconnection required: $changeType",
                fields = notificationData
            )

            Logger2.info(owner, "Sent SR reconnect required notification to UI", mapOf("reason" to "network_interface_change", "group_id" to currentGroupId))
        } catch (e: Exception) {
            Logger2.error(owner, "Failed to send SR reconnect required notification", mapOf("reason" to changeType), e)
        }
    }
}
