/*
 * Stops when the coroutine is cancelled or the state flow's current value is no longer Connected.
 * The state is checked at the top of each pass, before any throughput update.
 */
package app.tunnel

import app.server.Connected
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import routing.Logger2

/**
 * Updates the traffic statistics periodically while the session stays connected.
 */
internal suspend
fun CoroutineScope.trafficMonitorLoop(monitor: TunnelSession) {
    while (isActive) {
        val vpnState = monitor.stateFlow.f()
        if (vpnState !is Connected) break

        try {
            monitor.updateThroughput()
            delay(monitor.heartbeatIntervalMillis)
        } catch (e: CancellationException) {
            Logger2.logDebug(this, "Traffic monitoring cancelled")
            break
        } catch (e: Exception) {
            Logger2.logError(this,
                "Error in traffic monitoring",
                mapOf("error" to (e.message ?: "unknown")),
                e
            )
            // backoff on error
            delay(monitor.heartbeatIntervalMillis * 2)
        }
    }
}
