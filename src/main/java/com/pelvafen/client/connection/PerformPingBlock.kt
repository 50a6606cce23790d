/*
 * Pings one server by first turning its hostname into an IP, reusing or filling the serverIPCache
 * shared through ServerManagerImpl so later pings skip the lookup. It then starts three ping
 * attempts at once through the manager and reports the lowest positive latency among the
 * successful ones. A failed lookup, no valid reply, a timeout or any other exception each produce
 * an unsuccessful PingResult with an error text.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.PingResult
import com.pelvafen.client.connection.models.ServerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async

class PerformPingBlock(
    private val serverManager: ServerManagerImpl,
    private val server: ServerInfo
) {
    /**
     * Never throws an ordinary exception; every failure comes back as an unsuccessful PingResult
     * with latency 0.
     */
    suspend operator fun CoroutineScope.invoke(): PingResult {
        try {
            // Use cached IP if available, otherwise resolve and cache
            val ip = serverManager.serverIPCache[server.serverName] ?: serverManager.resolveHostnameToIP(server.serverName)
                ?: return PingResult(0, false, System.currentTimeMillis(), "DNS resolution failed")

            // Cache the IP if not already cached
            if (!serverManager.serverIPCache.containsKey(server.serverName)) {
                serverManager.serverIPCache[server.serverName] = ip
            }

            // Three concurrent ping attempts against the resolved IP; a failed attempt counts as no response
            val validPings = (1..3)
                .map { pingNumber ->
                    async {
                        serverManager.performSinglePingAttemptBlock(this, ip, server, ip, true, pingNumber)
                    }
                }
                .map { deferred ->
                    try {
                        // The first map is eager, so all three deferreds exist before this loop
                        // awaits any of them, which lets the attempts run concurrently. An attempt
                        // that throws becomes (0, false) and is removed by the filters.
                        deferred.await()
                    } catch (_: Exception) {
                        Pair(0, false)
                    }
                }
                .filter { it.second }
                .map { it.first }
                .filter { it > 0 }

            // Example: attempts returning (45, true), (0, false) and (38, true) leave validPings
            // as [45, 38], so the latency is 38. A successful attempt that reports 0 is discarded
            // as well.
            return if (validPings.isNotEmpty()) {
                PingResult(
                    latency = validPings.minOrNull() ?: 0,
                    isSuccess = true,
                    timestamp = System.currentTimeMillis()
                )
            } else {
                PingResult(
                    latency = 0,
                    isSuccess = false,
                    timestamp = System.currentTimeMillis(),
                    error = "No response from server"
                )
            }

        } catch (e: TimeoutCancellationException) {
            // This handler must stay ahead of the generic Exception one. Otherwise that handler
            // would catch the timeout first and report its message instead of "Timeout".
            return PingResult(
                latency = 0,
                isSuccess = false,
                timestamp = System.currentTimeMillis(),
                error = "Timeout"
            )
        } catch (e: Exception) {
            return PingResult(
                latency = 0,
                isSuccess = false,
                timestamp = System.currentTimeMillis(),
                error = e.message
            )
        }
    }
}
