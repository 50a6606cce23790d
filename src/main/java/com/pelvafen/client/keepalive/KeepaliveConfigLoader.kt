package com.pelvafen.client.keepalive

import android.content.Context

import com.pelvafen.client.infrastructure.config.ConfigFileDecryptor
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.keepalive.KeepaliveModelsKt.getKeepaliveJson

/**
 * Loads and decrypts keepalive config file.
 */
class KeepaliveConfigLoader(private val context: Context) {

    private val lock = Any()

    @Volatile
    var currentConfig: KeepaliveConfigFile? = null
        private set

    /**
     * Load config file from path, decrypt and parse.
     *
     * @param filePath Path to encrypted config file
     * @param domain Domain name (used for decryption and as fallback domain)
     * @param serviceType Expected service type ("keepalive")
     * @param version Version string
     * @param deviceUuid Device UUID
     * @return Loaded KeepaliveConfigFile
     */
    fun loadConfig(
        filePath: String,
        domain: String,
        serviceType: String,
        version: String,
        deviceUuid: String
    ): KeepaliveConfigFile {
        logInfo("Loading keepalive config", mapOf(
            "version" to version,
            "service_type" to serviceType
        ))

        // Verify service type
        if (serviceType != "keepalive") {
            throw IllegalArgumentException("Invalid service_type: expected 'keepalive', got '$serviceType'")
        }

        // Decrypt the config file
        val decryptor = ConfigFileDecryptor(context)
        val jsonStr = decryptor.decryptConfigFileFromPath(
            filePath = filePath,
            domain = domain,
            serviceType = serviceType,
            version = version
        ) ?: throw Exception("Failed to decrypt keepalive config file")

        logDebug("Keepalive config decrypted", mapOf(
            "decrypted_length" to jsonStr.length
        ))

        // Parse JSON
        val config = try {
            getKeepaliveJson().decodeFromString<KeepaliveConfigFile>(jsonStr)
        } catch (e: Exception) {
            logError("Failed to parse keepalive config JSON", mapOf(
                "error" to (e.message ?: "unknown")
            ), e)
            // The parse error's message is carried into the new exception, but the original cause
            // is not attached to it.
            throw Exception("Failed to parse keepalive config: ${e.message}")
        }

        // Apply defaults and validation
        val finalConfig = validateAndDefault(config, domain)

        // The lock makes the write here and the read-then-clear in clear() happen as one step
        // each; @Volatile alone would let clear() log an endpoint from a config replaced in
        // between.
        synchronized(lock) {
            currentConfig = finalConfig
        }

        logInfo("Keepalive config loaded successfully", mapOf(
            "endpoint" to finalConfig.keepalive.endpoint,
            "interval" to finalConfig.keepalive.interval,
            "has_credentials" to finalConfig.credentials.accessToken.isNotEmpty()
        ))

        return finalConfig
    }

    /**
     * Clear stored config.
     */
    fun clear() {
        val previousEndpoint: String
        synchronized(lock) {
            previousEndpoint = currentConfig?.keepalive?.endpoint ?: ""
            currentConfig = null
        }
        logInfo("Cleared keepalive config", mapOf(
            "previous_endpoint" to previousEndpoint
        ))
    }

    /**
     * Validate and apply defaults.
     */
    private fun validateAndDefault(config: KeepaliveConfigFile, domain: String): KeepaliveConfigFile {
        var endpoint = config.keepalive.endpoint
        var interval = config.keepalive.interval

        // Validate endpoint format
        if (endpoint.isNotEmpty() && !endpoint.startsWith("http")) {
            logWarn("Invalid keepalive endpoint, clearing", mapOf("endpoint" to endpoint))
            endpoint = ""
        }

        // Default interval
        if (interval <= 0) {
            interval = 600
        }

        // If endpoint is empty, keepalive can't run
        // If any credential field is empty, also disable
        val cred = config.credentials
        val hasCredentials = cred.accessToken.isNotEmpty()
                && cred.appId.isNotEmpty()
                && cred.appSecret.isNotEmpty()
                && cred.deviceId.isNotEmpty()

        // An endpoint with any of the four credential fields empty is cleared, so a loaded config
        // never carries a usable endpoint without full credentials; an empty endpoint is how
        // callers see keepalive as disabled.
        if (!hasCredentials && endpoint.isNotEmpty()) {
            logWarn("Incomplete credentials, clearing keepalive endpoint")
            endpoint = ""
        }

        // Each top-level field left empty in the file falls back: domain to the caller's domain,
        // type to "android", deviceId to the credential's deviceId.
        return config.copy(
            domain = config.domain.ifEmpty { domain },
            type = config.type.ifEmpty { "android" },
            deviceId = config.deviceId.ifEmpty { cred.deviceId },
            keepalive = config.keepalive.copy(
                endpoint = endpoint,
                interval = interval
            )
        )
    }
}
