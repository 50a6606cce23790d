/*
 * Retrieves the server list with up to three attempts, each a fresh HttpServerListRequest bounded
 * by withTimeout(config.timeoutMs) and given the timeout block's scope. The first success returns
 * at once; failures wait 2000 ms before the next attempt but not after the third, and then the
 * last exception is logged and rethrown.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import routing.Logger2

class ServerListFetcher(private val config: ServerListConfig) {
    
    suspend fun fetch(scope: CoroutineScope): ServerListWithVersion {
        Logger2.info(scope, "Fetching server list from remote endpoint")
        
        var lastException: Exception? = null
        
        repeat(3) { attempt ->
            try {
                // A timeout throws TimeoutCancellationException, an Exception subtype, so it is
                // caught below and counts as a failed attempt.
                val result = withTimeout(config.timeoutMs) {
                    HttpServerListRequest(this, config)()
                }
                Logger2.infoWithData(
                    scope,
                    "Successfully fetched server list",
                    mapOf(
                        "server_count" to result.servers.size,
                        "version" to result.version,
                        "attempt" to attempt + 1
                    )
                )
                return result
            } catch (e: Exception) {
                lastException = e
                Logger2.warn(scope, "Server list fetch attempt ${attempt + 1} failed: ${e.message}", null)
                
                // Only attempts 0 and 1 delay, so the worst case is about 3 × timeoutMs + 4000 ms.
                if (attempt < 2) {
                    Logger2.debug(scope, "Retrying in 2000ms...")
                    delay(2000L)
                }
            }
        }
        
        Logger2.error(scope, "All server list fetch attempts failed", lastException)
        // The loop ends without returning only after three caught failures, so the third attempt's
        // exception is the one thrown.
        throw lastException ?: Exception("Failed to fetch server list after 3 attempts")
    }
}
