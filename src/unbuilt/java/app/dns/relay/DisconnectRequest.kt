/*
 * Handles a disconnect request by asking the engine to disconnect with ChangeReason.UserInitiated
 * and logging the outcome.
 */
package app.dns.relay

import app.tunnel.ChangeReason
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class DisconnectRequest(
    private val service: MobileVpnService
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            Logger2.info(scope, "VPN disconnection requested")
            // Failures, whether returned in the Result or thrown, are only logged; unlike the
            // connect requests, nothing is reported to the engine.
            service.engine.disconnect(ChangeReason.UserInitiated).fold(
                onSuccess = { Logger2.info(scope, "VPN disconnected") },
                onFailure = { throwable ->
                    Logger2.error(scope, "VPN disconnection failed", emptyMap(), throwable)
                }
            )
        } catch (e: Exception) {
            Logger2.error(scope, "Failed to handle disconnect request", emptyMap(), e)
        }
    }
}
