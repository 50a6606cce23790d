/*
 * Pings the servers in rounds while the owner is running and the coroutine is active, then sends
 * the sorted results and cached statuses to the platform handler. Each round is followed by one
 * ping interval of delay.
 */
package app.tunnel

import app.platform.HeaderParser
import app.trace.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import routing.Logger2

internal suspend
fun CoroutineScope.periodicPingLoop(owner: ServerManager) {
    while (isActive && owner.running.get()) {
        try {
            val hasRegularServers = owner.serverList.f().isNotEmpty()
            val customConfig = owner.customConfig
            val hasCustomConfig = customConfig != null
            // With nothing to ping, the loop only waits and checks again. Servers or a custom
            // config added later are picked up without restarting the loop.
            if (!hasRegularServers && !hasCustomConfig) {
                delay(owner.config.pingIntervalMillis)
                continue
            }
            if (hasRegularServers) {
                Logger2.logEvent(this,
                    "Starting periodic ping test",
                    mapOf("server_count" to owner.serverList.f().size)
                )
            }
            runPingRound(hasRegularServers, customConfig, owner)
            // A failure while reporting is caught here, so it is only logged and the interval
            // delay below still runs.
            try {
                val handler = HeaderParser.platformHandler()
                if (handler != null) {
                    val sortedServers = owner.getSortedServers()
                    // A missing cache, or a null result from it, gives an empty status list.
                    val currentStatuses = owner.statusCache?.invoke() ?: emptyList()
                    FileUtils.sendPingResults(handler, sortedServers, currentStatuses)
                } else { Logger2.logWarning(this, "Platform handler not available for periodic ping results", null) }
            } catch (e: Exception) {
                Logger2.logWarningWithData(this, "Failed to send periodic ping results to Flutter", emptyMap(), e)
            }
            delay(owner.config.pingIntervalMillis)
        } catch (e: Exception) {
            Logger2.logException(this, "Ping task error: ${e.message}", e)
            // Any failure in a round is logged and followed by the same delay, so errors never
            // make the loop spin without a pause.
            delay(owner.config.pingIntervalMillis)
        }
    }
}
