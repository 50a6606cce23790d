/*
 * Reloads the server list for the given service type from an encrypted configuration file. It
 * skips the work when both the domain and the SHA-256 hash of the file bytes match the last
 * successful load. After validating and hashing the file, it clears serverlist DNS settings on a
 * domain switch and decrypts the file using the domain, service type and version. The resulting
 * JSON goes to updateServerListFromConfig. Every failure path calls clearServerListOnFailure, and
 * only a successful update records the domain and hash.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.infrastructure.config.ConfigFileDecryptor
import com.pelvafen.client.infrastructure.config.ConfigStorageManager
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.keepalive.HmacAuthKt.sha256Hex
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Reload server list with content change detection and file reading.
 * Uses SHA-256 content hash to detect actual content changes,
 * not just domain/version which may be reused by server.
 */
internal suspend fun VPNServiceAdapter.reloadServerList(scope: CoroutineScope, serviceType: String, domain: String, version: String, filePath: String): Result<Unit> {
    return try {
        scope.logInfo("Received $serviceType reload request", mapOf(
            "domain" to domain, "version" to version, "file_path" to filePath, "service_type" to serviceType
        ))
        // Store the service type for application action extraction
        currentServiceType = serviceType
        
        // currentServiceType is set before validation, so it already holds the new type even when
        // this reload then fails.
        val configManager = ConfigStorageManager(context)
        
        // Validate file first
        if (!configManager.validateConfigFile(filePath)) {
            val error = "Configuration file validation failed"
            scope.logError(error, mapOf("file_path" to filePath))
            clearServerListOnFailure()
            return Result.failure(Exception(error))
        }
        
        // Compute SHA-256 hash of the encrypted file content
        val fileBytes = File(filePath).readBytes()
        // The hash covers the encrypted file bytes, so new content under a reused domain and
        // version still triggers a reload, while an unchanged file is skipped whatever version is
        // sent.
        val contentHash = sha256Hex(fileBytes)
        
        // Check if domain or content hash has changed
        if (serverlistDomain == domain && serverlistContentHash == contentHash) {
            // The version is only logged and plays no part in the skip decision. Only the first 16
            // characters of each hash appear in the logs.
            scope.logInfo("$serviceType content unchanged (hash match), skipping reload", mapOf(
                "domain" to domain,
                "content_hash" to contentHash.take(16) + "...",
                "version" to version
            ))
            return Result.success(Unit)
        }
        
        scope.logInfo("$serviceType content changed, proceeding with reload", mapOf(
            "domain" to domain,
            "old_hash" to (serverlistContentHash?.take(16) ?: "none") + "...",
            "new_hash" to contentHash.take(16) + "...",
            "version" to version
        ))
        
        // If domain changed, clear previous serverlist-derived DNS to prevent stale mode/servers from bleeding across domains
        if (serverlistDomain != null && serverlistDomain != domain) {
            // This runs only when a previous domain exists and differs from the new one, so the
            // first load keeps any DNS values. A switch from "a" to "b" clears them, while new
            // content for "a" keeps them.
            serverlistDnsMode = null
            serverlistDnsServers = emptyList()
            scope.logDebug("Cleared stale serverlist DNS for domain switch", mapOf(
                "old_domain" to (serverlistDomain ?: "null"),
                "new_domain" to domain
            ))
        }
        
        // Decrypt the configuration file
        val decryptor = ConfigFileDecryptor(context)
        // Unlike the IP filter reload, the decryption type here is the caller's service type
        // rather than a fixed string.
        val decryptedJson = decryptor.decryptConfigFileFromPath(filePath, domain, serviceType, version)
        if (decryptedJson == null) {
            val error = "Failed to decrypt configuration file"
            scope.logError(error, mapOf("domain" to domain, "version" to version, "file_path" to filePath))
            // Each failure path calls clearServerListOnFailure before returning. reloadIpFilter,
            // by contrast, returns without touching state.
            clearServerListOnFailure()
            return Result.failure(Exception(error))
        }
        
        scope.logDebug("Configuration file decrypted successfully", mapOf("decrypted_length" to decryptedJson.length))
        
        // Update current server list from decrypted configuration
        updateServerListFromConfig(decryptedJson, domain, version).fold(
            onSuccess = {
                // Update cache fields only on success
                serverlistDomain = domain
                serverlistContentHash = contentHash
                
                scope.logInfo("$serviceType reloaded successfully from configuration file", mapOf(
                    "domain" to domain, "version" to version,
                    "service_type" to serviceType,
                    "content_hash" to contentHash.take(16) + "..."
                ))
                Result.success(Unit)
            },
            onFailure = { exception ->
                clearServerListOnFailure()
                scope.logError("Failed to update server list from configuration", mapOf(
                    "domain" to domain, "version" to version,
                    "error" to (exception.message ?: "unknown")
                ), exception)
                Result.failure(exception)
            }
        )
    } catch (exception: Exception) {
        // Thrown exceptions, such as a read error from readBytes, also call
        // clearServerListOnFailure, so they are handled the same way as the explicit error
        // returns.
        clearServerListOnFailure()
        scope.logError("Exception during $serviceType reload", mapOf(
            "domain" to domain, "version" to version, "file_path" to filePath,
            "service_type" to serviceType, "error" to (exception.message ?: "unknown")
        ), exception)
        Result.failure(exception)
    }
}
