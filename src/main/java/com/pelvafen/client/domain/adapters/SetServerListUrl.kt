/*
 * Forwards a server list URL to the server manager and turns any exception into a logged failure
 * Result.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope

internal suspend fun VPNServiceAdapter.setServerListUrl(scope: CoroutineScope, url: String): Result<Unit> {
    return try {
        scope.logInfo("Setting server list URL", mapOf("url" to url))
        // Only this call can fail. If it throws, the success log is skipped and the exception is
        // returned unchanged.
        serverManager.setServerListUrl(url)
        scope.logInfo("Server list URL set successfully", mapOf("url" to url))
        Result.success(Unit)
    } catch (exception: Exception) {
        scope.logError("Failed to set server list URL", mapOf("url" to url), exception)
        Result.failure(exception)
    }
}
