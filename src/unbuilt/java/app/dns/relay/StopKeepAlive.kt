/*
 * On a connection state change, calls sendKeepalive on the service's keepaliveManager when one is
 * present.
 */
package app.dns.relay

import app.server.VpnConnectionState
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class StopKeepAlive(
    private val service: MobileVpnService,
    private val state: VpnConnectionState
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            service.keepaliveManager?.sendKeepalive()
        } catch (e: Exception) {
            // state serves only to name the new state in this warning; the failure is not passed
            // on.
            Logger2.warn(scope, "Failed to stop keepalive on state transition", mapOf(
                "new_state" to state.label,
                "error" to (e.message ?: "unknown")
            ), null)
        }
    }
}
