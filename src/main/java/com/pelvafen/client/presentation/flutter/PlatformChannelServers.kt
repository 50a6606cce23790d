/*
 * Bridges Flutter method-channel calls to server and configuration operations on
 * vpnServiceInterface. Each handler reads its arguments from a loosely typed map using safe casts,
 * rejects missing required strings with INVALID_ARGUMENTS, calls one backend method and then
 * answers the MethodChannel.Result. Backend outcomes arrive as Result values. The three reload
 * handlers pass them to two private helpers, which log and build either a uniform success map or
 * an error reply; the other handlers build their replies inline. An exception thrown inside a
 * handler becomes an error reply with a handler-specific code, except in handlePingServer, which
 * replies -1 as a success value.
 */
package com.pelvafen.client.presentation.flutter

import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.presentation.flutter.PlatformChannelHandlerKt.requireMapArgs
import io.flutter.plugin.common.MethodChannel

/**
 * Replies with the latency from pingServer for one server_id. A missing or non-string id gets an
 * error reply, and a thrown failure gets a success reply of -1.
 */
suspend fun PlatformChannelHandler.handlePingServer(
    arguments: Any?,
    result: MethodChannel.Result
) {
    try {
        // Both casts are safe, so a non-map argument or a non-string id simply yields null and is
        // handled by the check below.
        val args = arguments as? Map<*, *>
        val serverId = args?.get("server_id") as? String

        if (serverId == null) {
            result.error("INVALID_ARGUMENTS", "Server ID is required", null)
            return
        }

        // Latency is returned directly as an Int
        val latency = vpnServiceInterface.pingServer(serverId)
        result.success(latency)

    } catch (e: Exception) {
        logError("Ping server failed", e)
        // Failures are reported through success rather than error, so the Dart caller receives a
        // plain number in every case and must itself check for the -1 value.
        result.success(-1) // -1 signals a failed ping
    }
}

/**
 * Either clears the IP filter cache for a domain or reloads the filter from file_path. The
 * decision comes from clear_cache or from an empty version and path pair.
 */
suspend fun PlatformChannelHandler.handleReloadIpFilter(
    arguments: Any?,
    result: MethodChannel.Result
) {
    try {
        logInfo("Received IP filter reload request from Flutter")
        // Execution continues only when requireMapArgs returns a map; on a null return the handler
        // exits here.
        val args = requireMapArgs(result, arguments, "reloadIpFilter") ?: return

        val domain = args["domain"] as? String
        val version = args["version"] as? String
        val filePath = args["file_path"] as? String
        // service_type is optional and is used only in logs and the success payload; the backend
        // calls below never receive it.
        val serviceType = args["service_type"] as? String ?: "ipfilter"
        val clearCache = args["clear_cache"] as? Boolean ?: false

        // Empty strings pass this null check. Only absent or non-string values are rejected.
        if (domain == null || version == null || filePath == null) {
            logError("Missing required parameters for reloadIpFilter")
            result.error("INVALID_ARGUMENTS", "Missing required parameters: domain, version, file_path", null)
            return
        }

        // Example: version "" and file_path "" give true, so the cache is cleared even when
        // clear_cache is false. Version "" with file_path "a.bin" gives false and falls through to
        // a reload.
        val isEmptyConfig = version.isEmpty() && filePath.isEmpty()
        
        logInfo("Processing IP filter reload request", mapOf(
            "domain" to domain,
            "version" to version,
            "file_path" to filePath,
            "service_type" to serviceType,
            "clear_cache" to clearCache,
            "is_empty_config" to isEmptyConfig
        ))

        // Handle IPFilter-specific cache clearing operations
        if (clearCache || isEmptyConfig) {
            // The cache clear uses only the domain; version and file path are reported back but
            // never passed to the backend.
            vpnServiceInterface.clearIpFilterCache(domain)
                .onSuccess {
                    sendBackendOperationSuccess(
                        logMessage = "IP filter cache cleared successfully",
                        resultMessage = "IP filter cache cleared successfully",
                        domain = domain,
                        version = version,
                        extra = mapOf("service_type" to serviceType, "operation" to "clear_cache"),
                        result = result
                    )
                }
                .onFailure { exception ->
                    sendBackendOperationFailure(
                        errorCode = "CLEAR_FAILED",
                        logMessage = "IP filter cache clear failed",
                        errorMessage = "Failed to clear IP filter cache: ${exception.message ?: "unknown error"}",
                        exception = exception,
                        extra = mapOf("domain" to domain),
                        result = result
                    )
                }
            // This return keeps the clear branch from also running the reload below.
            return
        }

        // Both outcomes of the Result are routed through the shared helpers, so the success map
        // carries operation "reload" to tell it apart from the clear branch.
        vpnServiceInterface.reloadIpFilter(domain, version, filePath)
            .onSuccess {
                sendBackendOperationSuccess(
                    logMessage = "IP filter reload completed successfully",
                    resultMessage = "IP filter reloaded successfully",
                    domain = domain,
                    version = version,
                    extra = mapOf("service_type" to serviceType, "operation" to "reload"),
                    result = result
                )
            }
            .onFailure { exception ->
                sendBackendOperationFailure(
                    errorCode = "RELOAD_FAILED",
                    logMessage = "IP filter reload failed",
                    errorMessage = "Failed to reload IP filter: ${exception.message ?: "unknown error"}",
                    exception = exception,
                    extra = mapOf("domain" to domain, "version" to version),
                    result = result
                )
            }

    } catch (e: Exception) {
        // Exceptions thrown synchronously while parsing or calling the backend end up here.
        // Failures the backend reports through its Result are handled in onFailure instead.
        logError("Exception handling IP filter operation", e)
        result.error("OPERATION_EXCEPTION", "Exception during IP filter operation: ${e.message}", null)
    }
}

/**
 * Reloads keepalive settings. All four required strings are bundled into one map for the backend
 * instead of being passed as separate parameters.
 */
suspend fun PlatformChannelHandler.handleReloadKeepalive(
    arguments: Any?,
    result: MethodChannel.Result
) {
    try {
        logInfo("Received keepalive reload request from Flutter")
        val args = requireMapArgs(result, arguments, "reloadKeepalive") ?: return

        val domain = args["domain"] as? String
        val version = args["version"] as? String
        val filePath = args["file_path"] as? String
        val serviceType = args["service_type"] as? String ?: "keepalive"
        // device_uuid is required here, unlike in the other reload handlers.
        val deviceUuid = args["device_uuid"] as? String

        if (domain == null || version == null || filePath == null || deviceUuid == null) {
            logError("Missing required parameters for reloadKeepalive")
            result.error("INVALID_ARGUMENTS", "Missing required parameters: domain, version, file_path, device_uuid", null)
            return
        }

        // file_path and device_uuid are left out of this log entry, although they are sent to the
        // backend.
        logInfo("Processing keepalive reload request", mapOf(
            "domain" to domain,
            "version" to version,
            "service_type" to serviceType
        ))

        // The keys in this map mirror the Flutter argument names, so the backend reads the same
        // names the Dart side sent.
        val configData = mapOf(
            "domain" to domain,
            "version" to version,
            "file_path" to filePath,
            "service_type" to serviceType,
            "device_uuid" to deviceUuid
        )

        vpnServiceInterface.reloadKeepalive(configData)
            .onSuccess {
                sendBackendOperationSuccess(
                    logMessage = "Keepalive reload completed successfully",
                    resultMessage = "keepalive reloaded successfully",
                    domain = domain,
                    version = version,
                    extra = mapOf("service_type" to serviceType),
                    result = result
                )
            }
            .onFailure { exception ->
                sendBackendOperationFailure(
                    errorCode = "RELOAD_FAILED",
                    logMessage = "Keepalive reload failed",
                    errorMessage = "Failed to reload keepalive: ${exception.message ?: "unknown error"}",
                    exception = exception,
                    extra = mapOf("domain" to domain, "version" to version),
                    result = result
                )
            }

    } catch (e: Exception) {
        logError("Exception handling keepalive reload request", e)
        result.error("RELOAD_EXCEPTION", "Exception during keepalive reload: ${e.message}", null)
    }
}

/**
 * Reloads a list identified by service_type, which defaults to "serverlist". The same value is
 * passed to the backend and spliced into every log and reply message.
 */
suspend fun PlatformChannelHandler.handleReloadServerList(
    arguments: Any?,
    result: MethodChannel.Result
) {
    try {
        logInfo("Received serverlist reload request from Flutter")
        val args = requireMapArgs(result, arguments, "reloadServerList") ?: return

        val domain = args["domain"] as? String
        val version = args["version"] as? String
        val filePath = args["file_path"] as? String
        // A different service_type, for example "bridges", changes the messages to "bridges
        // reloaded successfully" and is forwarded unchanged to reloadServerList.
        val serviceType = args["service_type"] as? String ?: "serverlist"

        if (domain == null || version == null || filePath == null) {
            logError("Missing required parameters for reloadServerList")
            result.error("INVALID_ARGUMENTS", "Missing required parameters: domain, version, file_path", null)
            return
        }

        logInfo("Processing $serviceType reload request", mapOf(
            "domain" to domain,
            "version" to version,
            "file_path" to filePath,
            "service_type" to serviceType
        ))

        // Reload service with the specified type
        vpnServiceInterface.reloadServerList(domain, version, filePath, serviceType)
            .onSuccess {
                sendBackendOperationSuccess(
                    logMessage = "$serviceType reload completed successfully",
                    resultMessage = "$serviceType reloaded successfully",
                    domain = domain,
                    version = version,
                    extra = mapOf("service_type" to serviceType),
                    result = result
                )
            }
            .onFailure { exception ->
                sendBackendOperationFailure(
                    errorCode = "RELOAD_FAILED",
                    logMessage = "$serviceType reload failed",
                    errorMessage = "Failed to reload $serviceType: ${exception.message ?: "unknown error"}",
                    exception = exception,
                    extra = mapOf("domain" to domain, "version" to version, "service_type" to serviceType),
                    result = result
                )
            }

    } catch (e: Exception) {
        logError("Exception handling serverlist reload request", e)
        result.error("RELOAD_EXCEPTION", "Exception during serverlist reload: ${e.message}", null)
    }
}

/**
 * Takes no arguments. Each server is converted with toMap so that the reply contains only
 * channel-encodable maps inside a list.
 */
suspend fun PlatformChannelHandler.handleGetServers(
    result: MethodChannel.Result
) {
    try {
        val servers = vpnServiceInterface.getServers()
        result.success(mapOf(
            "success" to true,
            "data" to servers.map { it.toMap() }
        ))
    } catch (e: Exception) {
        logError("Server list query failed", e)
        result.error("SERVER_QUERY_FAILED", e.message, null)
    }
}

/**
 * A success reply with null only confirms that pingServers returned a successful Result; no ping
 * data is included in the reply.
 */
suspend fun PlatformChannelHandler.handlePingServers(
    result: MethodChannel.Result
) {
    try {
        val pingResult = vpnServiceInterface.pingServers()
        if (pingResult.isSuccess) {
            result.success(null)
        } else {
            // If the failed Result carries no exception, the message falls back to the fixed text
            // below.
            val exception = pingResult.exceptionOrNull()
            logError("Ping servers failed with Result.failure", exception)
            result.error("PING_SERVERS_FAILED", exception?.message ?: "Ping operation failed to start", null)
        }
    } catch (e: Exception) {
        logError("Ping servers failed with exception", e)
        result.error("PING_SERVERS_FAILED", e.message, null)
    }
}

/**
 * Clears keepalive settings without requiring any argument.
 */
suspend fun PlatformChannelHandler.handleClearKeepalive(
    arguments: Any?,
    result: MethodChannel.Result
) {
    try {
        logInfo("Received keepalive clear request from Flutter")
        val args = arguments as? Map<*, *>
        // A missing domain becomes an empty string instead of an error, so the backend is still
        // called with domain "".
        val domain = args?.get("domain") as? String ?: ""

        logInfo("Processing keepalive clear request", mapOf("domain" to domain))

        // clearKeepalive takes its parameters as a Map
        val configData = mapOf("domain" to domain)
        
        vpnServiceInterface.clearKeepalive(configData)
            .onSuccess {
                logInfo("Keepalive config cleared successfully", mapOf("domain" to domain))
                result.success(
                    mapOf(
                        "success" to true,
                        "message" to "keepalive config cleared",
                        "domain" to domain,
                        "operation" to "clear"
                    )
                )
            }
            .onFailure { exception ->
                logError("Keepalive clear failed", mapOf("domain" to domain, "error" to (exception.message ?: "unknown")), exception)
                result.error(
                    "CLEAR_FAILED",
                    "Failed to clear keepalive: ${exception.message ?: "unknown error"}",
                    null
                )
            }

    } catch (e: Exception) {
        logError("Exception handling keepalive clear request", e)
        result.error("CLEAR_EXCEPTION", "Exception during keepalive clear: ${e.message}", null)
    }
}

/**
 * Sets the server list URL and, on failure, attaches a numeric code in the 12xx range to the error
 * details.
 */
suspend fun PlatformChannelHandler.handleSetServerProviderUrl(
    arguments: Any?,
    result: MethodChannel.Result
) {
    try {
        logInfo("Android setServerProviderUrl method called - starting processing")

        // Parse arguments from Flutter
        val methodArgs = arguments as? Map<*, *>
        // Only presence and type are checked; the URL's format is left to setServerListUrl.
        val urlString = methodArgs?.get("url") as? String

        if (urlString == null) {
            logError("Invalid server provider URL arguments: missing url")
            result.error("INVALID_ARGUMENTS", "Missing or invalid URL parameter", null)
            return
        }

        logDebug("Received server provider URL", mapOf("url" to urlString))

        // Use the existing setServerListUrl method
        vpnServiceInterface.setServerListUrl(urlString)
            .onSuccess {
                logInfo("Server provider URL updated successfully", mapOf("url" to urlString))
                result.success(
                    mapOf(
                        "success" to true,
                        "message" to "Server provider URL updated successfully"
                    )
                )
            }
            .onFailure { error ->
                logError("Failed to set server provider URL", mapOf("url" to urlString), error)

                // Map the server list error to a numeric 12xx error code
                val errorInfo = mapServerListError(error)
                // Maps the error code from mapServerListError to a number: SERVER_LIST_NOT_FOUND
                // gives 1201, INVALID_ARGUMENTS gives 1202, HTTP_ERROR gives 1203 or 1204, and any
                // other code falls back to 1204.
                val errorCode = when (errorInfo.first) {
                    "SERVER_LIST_NOT_FOUND" -> 1201
                    "INVALID_ARGUMENTS" -> 1202
                    "HTTP_ERROR" -> {
                        // This is a substring test on the message. "HTTP 408" or "read timeout"
                        // gives 1203, while "HTTP 500" gives 1204. Matching is case-sensitive, so
                        // "Timeout" does not match.
                        if (errorInfo.second.contains("408") || errorInfo.second.contains("timeout")) {
                            1203
                        } else {
                            1204
                        }
                    }
                    else -> 1204
                }

                // The string code and message come from mapServerListError. The details map adds
                // the numeric code, a fixed category and a Unix timestamp in whole seconds, for
                // example 1700000000123 ms divided by 1000 gives 1700000000.
                result.error(
                    errorInfo.first,
                    errorInfo.second,
                    mapOf(
                        "error_code" to errorCode,
                        "error_category" to "ServerList",
                        "timestamp" to (System.currentTimeMillis() / 1000)
                    )
                )
            }

    } catch (e: Exception) {
        logError("Set server provider URL failed", e)
        result.error("SET_SERVER_PROVIDER_URL_FAILED", e.message, null)
    }
}

/**
 * Logs a backend failure with the extra context and replies with the given code and message and no
 * details.
 */
private fun PlatformChannelHandler.sendBackendOperationFailure(
    result: MethodChannel.Result,
    errorCode: String,
    logMessage: String,
    errorMessage: String,
    exception: Throwable?,
    extra: Map<String, Any> = emptyMap()
) {
    // The added "error" key comes last in the sum, so it replaces any "error" entry already in
    // extra.
    logError(logMessage, extra + mapOf("error" to (exception?.message ?: "unknown")), exception)
    result.error(errorCode, errorMessage, null)
}

/**
 * Logs only the domain and version, then replies with a map whose entries are success, message,
 * domain, version when non-null, and then extra.
 */
private fun PlatformChannelHandler.sendBackendOperationSuccess(
    result: MethodChannel.Result,
    logMessage: String,
    resultMessage: String,
    domain: String,
    version: String? = null,
    extra: Map<String, Any> = emptyMap()
) {
    // buildMap leaves version out entirely when it is null, rather than logging a null value.
    logInfo(logMessage, buildMap<String, Any> {
        put("domain", domain)
        if (version != null) {
            put("version", version)
        }
    })
    // Map addition lets later maps win. A key in extra such as "domain" would therefore replace
    // the value set here, and extra also adds keys such as operation.
    result.success(
        mapOf(
            "success" to true,
            "message" to resultMessage,
            "domain" to domain
        ) + (if (version != null) mapOf("version" to version) else emptyMap()) + extra
    )
}
