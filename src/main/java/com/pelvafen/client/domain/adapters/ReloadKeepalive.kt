/*
 * Passes a keepalive reload request from a loosely typed map to the keepalive manager once the
 * service is ready. It returns the domain and version that were used.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.infrastructure.logging.logError
import kotlinx.coroutines.CoroutineScope

internal suspend fun VPNServiceAdapter.reloadKeepalive(scope: CoroutineScope, config: Map<String, Any?>): Result<Map<String, Any?>> {
    return try {
        // Each key falls back when missing or not a string. Domain, version, path and device UUID
        // fall back to empty strings, and the service type falls back to "keepalive", so
        // reloadConfig always receives non-null values.
        val domain = config["domain"] as? String ?: ""
        val version = config["version"] as? String ?: ""
        val filePath = config["file_path"] as? String ?: ""
        val serviceType = config["service_type"] as? String ?: "keepalive"
        val deviceUuid = config["device_uuid"] as? String ?: ""
        
        val ready = ensureServiceReady()
        val keepaliveManager = ready.getKeepaliveManager()
        // There is no version or content check at this level: every call that finds a manager
        // reaches reloadConfig.
        if (keepaliveManager == null) {
            return Result.failure(Exception("KeepaliveManager not available"))
        }
        
        // Reload keepalive config
        keepaliveManager.reloadConfig(filePath, domain, serviceType, version, deviceUuid)
        
        Result.success(mapOf(
            "success" to true,
            "message" to "keepalive reloaded successfully",
            "domain" to domain,
            "version" to version
        ))
    } catch (exception: Exception) {
        scope.logError("Exception during keepalive reload", mapOf("error" to (exception.message ?: "unknown")), exception)
        Result.failure(exception)
    }
}
