/*
 * Logs service memory usage every 15 seconds until the given scope is cancelled; if logging
 * throws, the error is logged and the next attempt waits 30 seconds instead.
 */
package app.dns.relay

import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import routing.Logger2

internal class MemoryMonitor(
    private val service: MobileVpnService,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            try {
                service.logMemoryUsage()
                delay(15_000L)
            } catch (e: Exception) {
                Logger2.errorWithData(scope, "Memory monitoring error", mapOf("error" to (e.message ?: "unknown")), null)
                delay(30_000L)
            }
        }
    }
}
