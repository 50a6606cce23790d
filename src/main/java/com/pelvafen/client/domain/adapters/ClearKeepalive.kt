/*
 * Clears the keepalive manager's stored configuration once the service is ready, and returns a map
 * that echoes the requested domain.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.infrastructure.logging.logError
import kotlinx.coroutines.CoroutineScope

internal suspend fun VPNServiceAdapter.clearKeepalive(scope: CoroutineScope, config: Map<String, Any?>): Result<Map<String, Any?>> {
    return try {
        // A missing or non-string domain becomes an empty string. It is only echoed back in the
        // result.
        val domain = config["domain"] as? String ?: ""
        
        val ready = ensureServiceReady()
        val keepaliveManager = ready.getKeepaliveManager()
        // A null manager returns a failure without logging. Only thrown exceptions reach the
        // logging catch below.
        if (keepaliveManager == null) {
            return Result.failure(Exception("KeepaliveManager not available"))
        }
        
        // Clear keepalive config
        keepaliveManager.clearConfig()
        
        Result.success(mapOf(
            "success" to true,
            "message" to "keepalive config cleared",
            "domain" to domain
        ))
    } catch (exception: Exception) {
        scope.logError("Exception during keepalive clear", mapOf("error" to (exception.message ?: "unknown")), exception)
        Result.failure(exception)
    }
}
