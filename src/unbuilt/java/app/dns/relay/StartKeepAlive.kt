/*
 * Starts keepalive when a connection comes up, and for user-initiated connects also triggers one
 * keepalive at once.
 */
package app.dns.relay

import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class StartKeepAlive(
    private val service: MobileVpnService,
    private val isUserInitiated: Boolean
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // If keepaliveManager is null, both calls are skipped; failures are only logged as a
            // warning.
            service.keepaliveManager?.startOnConnect()
            if (isUserInitiated) {
                service.keepaliveManager?.triggerKeepalive()
            }
        } catch (e: Exception) {
            Logger2.warn(scope, "Failed to start keepalive on connect", mapOf("error" to (e.message ?: "unknown")), null)
        }
    }
}
