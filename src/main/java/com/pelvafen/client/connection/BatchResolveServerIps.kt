/*
 * Resolves the IP of every given server concurrently on the IO dispatcher, limited to five lookups
 * at a time by a semaphore shared across the async jobs, then logs how many succeeded and failed;
 * any exception escaping awaitAll is logged as an error instead.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.Dispatchers

internal suspend fun ServerManagerImpl.batchResolveServerIps(
    scope: CoroutineScope,
    newServers: List<ServerInfo>
) {
    try {
        // The semaphore is created per call, so the limit of five applies within one batch only.
        val dnsSemaphore = Semaphore(5)
        val results = newServers.map { server ->
            scope.async(Dispatchers.IO) {
                resolveServerIp(this, dnsSemaphore, server)
            }
        }.awaitAll()

        // For example, ten servers with seven true results log 7 successes and 3 failures.
        val successfulResolves = results.count { it }
        val failedResolves = results.size - successfulResolves

        scope.logInfo(
            "Batch IP resolution completed",
            mapOf(
                "total_servers" to newServers.size,
                "successful_resolves" to successfulResolves,
                "failed_resolves" to failedResolves
            )
        )
    } catch (e: Exception) {
        scope.logError(
            "Batch IP resolution failed: ${e.message}",
            e
        )
    }
}
