/*
 * Repeatedly triggers a report from the engine's current reporter until the scope is cancelled,
 * logging failures and pausing backoffMs between ticks.
 */
package app.keepalive2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException
import routing.Logger2

class KeepaliveTickCoroutine(private val service: KeepaliveEngine) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            try {
                // A null reporter skips this tick but still waits before retrying.
                service.reporter?.report(false)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the loop stops instead of being logged and
                // continuing.
                throw e
            } catch (e: Exception) {
                Logger2.log(scope, "Keepalive sampling tick failed", mapOf(
                    "error" to (e.message ?: "unknown"),
                    "error_type" to (e::class.simpleName ?: "")
                ))
            }
            delay(service.backoffMs)
        }
    }
}
