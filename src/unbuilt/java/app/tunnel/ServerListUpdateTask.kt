/*
 * Loops while the coroutine is active and the owner's running flag is set. On each pass it
 * refreshes the owner's server list if a provider is configured, then sleeps for updateInterval.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import routing.Logger2

class ServerListUpdateTask(private val owner: ServerManager) {
    suspend fun run(scope: CoroutineScope) {
        val config = owner.config
        while (scope.isActive && owner.running.get()) {
            try {
                val hasProvider = owner.serverListProvider != null
                if (hasProvider) {
                    Logger2.debug(scope, "Server list update task running - fetching from remote provider")
                    try {
                        owner.refreshServerList()
                        Logger2.debug(scope, "Server list update completed successfully")
                    } catch (e: Exception) {
                        // A failed refresh keeps the existing list and does not end the loop.
                        Logger2.warn(scope, "Server list update failed, keeping existing list: ${e.message}", null)
                    }
                } else {
                    Logger2.debug(scope, "Server list update task running - no provider configured, skipping")
                }
                delay(config.updateInterval)
            } catch (e: Exception) {
                // Other errors in a pass still wait a full interval before the next attempt, so
                // the loop does not retry immediately.
                Logger2.error(scope, "Server update task error: ${e.message}", e)
                delay(config.updateInterval)
            }
        }
    }
}
