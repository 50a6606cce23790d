/*
 * Resolves one server's hostname while holding a permit from the semaphore shared by its batch. A
 * non-null address is cached under the hostname and counts as success, while null or a logged
 * exception counts as failure.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun ServerManagerImpl.resolveServerIp(
    scope: CoroutineScope,
    dnsSemaphore: Semaphore,
    server: ServerInfo
): Boolean {
    dnsSemaphore.acquire()
    return try {
        val ip = resolveHostnameToIP(server.serverName)
        if (ip != null) {
            serverIPCache.put(server.serverName, ip)
        }
        ip != null
    } catch (e: Exception) {
        scope.logWarn(
            "Failed to resolve server IP",
            mapOf(
                "hostname" to server.serverName,
                "error" to (e.message ?: "unknown")
            )
        )
        false
    } finally {
        // Releasing in finally returns the permit even when resolution throws.
        dnsSemaphore.release()
    }
}
