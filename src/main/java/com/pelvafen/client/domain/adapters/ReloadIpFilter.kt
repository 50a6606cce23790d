/*
 * Reloads the IP filter rules from an encrypted configuration file when the requested domain or
 * version differs from the cached pair. It validates the file, then decrypts it using the domain,
 * the "ipfilter" type and the version. The resulting JSON goes to updateIpFilterFromConfig. Only a
 * successful update records the new domain and version, so a failed reload is attempted again on
 * the next request. clearIpFilterCache resets the same pair to force a reload.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.infrastructure.config.ConfigFileDecryptor
import com.pelvafen.client.infrastructure.config.ConfigStorageManager
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Reload IP filter with version checking and file reading
 */
internal suspend fun VPNServiceAdapter.reloadIpFilter(scope: CoroutineScope, domain: String, version: String, filePath: String): Result<Unit> {
    return try {
        scope.logInfo("Received IP filter reload request", mapOf("domain" to domain, "version" to version, "file_path" to filePath))
        
        // Check if domain or version has changed
        if (ipFilterDomain == domain && ipFilterVersion == version) {
            scope.logInfo("IP filter version unchanged, skipping reload", mapOf("domain" to domain, "version" to version))
            return Result.success(Unit)
        }
        
        scope.logInfo("IP filter version changed, proceeding with reload", mapOf(
            "domain" to domain,
            "old_version" to (ipFilterVersion ?: "none"),
            "new_version" to version
        ))
        
        // The storage manager and decryptor are built fresh from the context on every reload that
        // passes the version check.
        val configManager = ConfigStorageManager(context)
        val decryptor = ConfigFileDecryptor(context)
        
        // Validate file first
        if (!configManager.validateConfigFile(filePath)) {
            val error = "IP filter configuration file validation failed"
            scope.logError(error, mapOf("file_path" to filePath))
            return Result.failure(Exception(error))
        }
        
        // Read and decrypt the configuration file
        val decryptedJson = decryptor.decryptConfigFileFromPath(filePath, domain, "ipfilter", version)
        // The decryptor signals failure with null rather than an exception, so null is turned into
        // a failure Result here.
        if (decryptedJson == null) {
            val error = "Failed to decrypt IP filter configuration file"
            scope.logError(error, mapOf("domain" to domain, "version" to version, "file_path" to filePath))
            return Result.failure(Exception(error))
        }
        
        // Only the length of the decrypted JSON is logged, never its content.
        scope.logDebug("IP filter configuration file decrypted successfully", mapOf("decrypted_length" to decryptedJson.length))
        
        // Update current IP filter from decrypted configuration
        updateIpFilterFromConfig(decryptedJson, domain, version).fold(
            onSuccess = {
                // Update cache fields only on success
                ipFilterDomain = domain
                ipFilterVersion = version
                
                scope.logInfo("IP filter reloaded successfully from configuration file", mapOf(
                    "domain" to domain,
                    "version" to version
                ))
                Result.success(Unit)
            },
            onFailure = { exception ->
                scope.logError("Failed to update IP filter from configuration", mapOf(
                    "domain" to domain,
                    "version" to version,
                    "error" to (exception.message ?: "unknown")
                ), exception)
                Result.failure(exception)
            }
        )
    } catch (exception: Exception) {
        // Exceptions from validation, file access or decryption end up here and are logged with
        // the full request context. The cached pair is left untouched.
        scope.logError("Exception during IP filter reload", mapOf(
            "domain" to domain,
            "version" to version,
            "file_path" to filePath,
            "error" to (exception.message ?: "unknown")
        ), exception)
        Result.failure(exception)
    }
}
