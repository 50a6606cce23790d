/*
 * Native handlers for Flutter method-channel calls. Each handler reads its inputs from the call's
 * argument map, calls one operation on `handler.vpnService` that returns a Kotlin `Result`, and
 * turns that outcome into `result.success` or `result.error`. Every handler also catches
 * `Exception` itself. `pingServer` answers even failures through `result.success(-1)`; all the
 * others answer a caught exception with an error code. The four reload handlers share
 * `sendSuccess` and `sendError`, so their log lines and reply maps have one shape. Every handler
 * except `querySrGroups` is `suspend`, so it must be called from a coroutine.
 */
package app.login

import app.tunnel2.ConnectionFactory
import app.tunnel2.StateRegistry
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Nothing is validated here. A missing domain, a non-string domain or non-map arguments all become
 * an empty string, and `pushEvent` is still called with it. For example, arguments `{"domain": 5}`
 * fail the `as? String` cast and give `""`.
 */
suspend fun clearKeepalive(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        Logger.debug(handler, "Received keepalive clear request from Flutter")
        val domain = (arguments as? Map<*, *>)?.get("domain") as? String ?: ""
        Logger.info(handler, "Processing keepalive clear request", mapOf("domain" to domain))
        // A failure wrapped in the `Result` is answered with CLEAR_FAILED. An exception thrown by
        // the call goes to the catch block instead and is answered with CLEAR_EXCEPTION.
        val r = handler.vpnService.pushEvent(mapOf("domain" to domain))
        r
            .onSuccess {
                Logger.info(handler, "Keepalive config cleared successfully", mapOf("domain" to domain))
                result.success(mapOf("success" to true, "message" to "keepalive config cleared", "domain" to domain, "operation" to "clear"))
            }
            .onFailure { err ->
                Logger.warn(handler, "Keepalive clear failed", mapOf("domain" to domain, "error" to (err.message ?: "unknown")), err)
                result.error("CLEAR_FAILED", "Failed to clear keepalive: ${err.message ?: "unknown error"}", null)
            }
    } catch (e: Exception) {
        Logger.error(handler, "Exception handling keepalive clear request", e)
        result.error("CLEAR_EXCEPTION", "Exception during keepalive clear: ${e.message}", null)
    }
}

suspend fun connectSrGroup(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        // The id must arrive as an `Int`. Flutter's standard codec sends a Dart int that needs
        // more than 32 bits as a `Long`, so such a value, or a string id, fails the cast and gets
        // INVALID_ARGUMENTS.
        val groupId = (arguments as? Map<*, *>)?.get("group_id") as? Int
        if (groupId == null) {
            result.error("INVALID_ARGUMENTS", "Group ID is required", null)
            return
        }
        val r = handler.vpnService.fetchServerDetail(groupId)
        // Whatever `fetchServerDetail` returns on success is passed to Flutter unchanged, so the
        // codec must be able to encode that value.
        r.onSuccess { result.success(it) }
            .onFailure { e -> result.error("SR_CONNECT_FAILED", e.message, null) }
    } catch (e: Exception) {
        Logger.error(handler, "SR connect failed", e)
        result.error("SR_CONNECT_FAILED", e.message, null)
    }
}

/**
 * This handler is not `suspend`, so the snapshot, the index lookups and the reply all run on the
 * caller's thread.
 */
fun querySrGroups(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
    try {
        val groups = StateRegistry.snapshot()
        // The factory is cast to the concrete `ConnectionFactory`. If the holder has any other
        // implementation, the resulting `ClassCastException` is caught below and answered with
        // SR_GROUPS_QUERY_FAILED.
        val pings = (handler.vpnService.getVpnComponent().connectionHolder.connectionFactory as ConnectionFactory).pingResults
        val items = groups.map { g ->
            val srIdx = if (g.sr.isNotEmpty()) {
                // An out-of-range `primaryIndex` falls back to the first entry. With three
                // entries, index 5 or -1 picks `sr[0]`, while index 2 picks `sr[2]`. A group with
                // no entries is never resolved and gets index 0.
                val entry = g.sr[if (g.primaryIndex < 0 || g.primaryIndex >= g.sr.size) 0 else g.primaryIndex]
                (handler.vpnService.getVpnComponent().connectionHolder.connectionFactory as ConnectionFactory).resolveIndex(g.id, entry.localSrId)
            } else 0
            // `pings[g.id]` is null when the map has no entry for the group, and that null is
            // handed to `parseFields` as it is.
            val info = buildGroupInfo(g, srIdx, parseFields(g, pings[g.id]))
            info.toMap()
        }
        // The reply is a single map whose "groups" list keeps the order of the snapshot.
        result.success(mapOf("groups" to items))
    } catch (e: Exception) {
        Logger.error(handler, "SR groups query failed", e)
        result.error("SR_GROUPS_QUERY_FAILED", e.message, null)
    }
}

suspend fun queryServerList(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
    try {
        // Only `fetchServerList` runs on the IO dispatcher. The mapping to maps and the reply
        // happen back on the caller's context.
        val servers = withContext(Dispatchers.IO) { handler.vpnService.fetchServerList() }
        val data = servers.map { s -> s.toMap() }
        result.success(mapOf("success" to true, "data" to data))
    } catch (e: Exception) {
        Logger.error(handler, "Server list query failed", e)
        result.error("SERVER_QUERY_FAILED", e.message, null)
    }
}

suspend fun pingServer(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        val serverId = (arguments as? Map<*, *>)?.get("server_id") as? String
        // A missing id, or one that is not a string, is rejected before any lookup or ping takes
        // place.
        if (serverId == null) { result.error("INVALID_ARGUMENTS", "Server ID is required", null); return }
        val ms = withContext(Dispatchers.IO) {
            // The UUID from Flutter is converted by `srIdManager` into the id the connection
            // factory pings. Both the conversion and the ping run on the IO dispatcher.
            val singboxId = handler.vpnService.getVpnComponent().srIdManager.fromUuid(serverId)
            handler.vpnService.getVpnComponent().connectionHolder.connectionFactory.ping(singboxId)
        }
        result.success(ms)
    } catch (e: Exception) {
        Logger.error(handler, "Ping server failed", e)
        // A failure is still sent as a success value. Flutter always receives a number, with -1
        // standing for a failed ping instead of an error code.
        result.success(-1)
    }
}

suspend fun pingServers(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
    try {
        // On success the reply is null, so Flutter learns only that the call completed, not any
        // data.
        val r = handler.vpnService.fetchStatus()
        r.onSuccess { result.success(null) }
            .onFailure { err ->
                Logger.error(handler, "Ping servers failed with Result.failure", err)
                // If the failure carries no message, the fixed fallback text is sent instead.
                result.error("PING_SERVERS_FAILED", err.message ?: "Ping operation failed to start", null)
            }
    } catch (e: Exception) {
        Logger.error(handler, "Ping servers failed with exception", e)
        result.error("PING_SERVERS_FAILED", e.message, null)
    }
}

suspend fun reloadDomainFilter(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        Logger.debug(handler, "Received domain filter reload request from Flutter")
        // When `MethodArguments.asMap` returns null, the handler returns here without sending any
        // reply of its own.
        val args = MethodArguments.asMap("reloadDomainFilter", arguments, result) ?: return
        val domain = args["domain"] as? String
        val configVersion = args["version"] as? String
        val filePath = args["file_path"] as? String
        // `service_type` is only logged and echoed back in the reply; it is never passed to
        // `vpnService`.
        val serviceType = args["service_type"] as? String ?: "domainfilter"
        // Only a real `Boolean` counts. A string such as "true" fails the cast and falls back to
        // false.
        val clearCache = args["clear_cache"] as? Boolean ?: false
        // Only keys that are absent, null or not strings are rejected here; empty strings pass
        // this check.
        if (domain == null || configVersion == null || filePath == null) {
            Logger.error(handler, "Missing required parameters for reloadDomainFilter", null)
            result.error("INVALID_ARGUMENTS", "Missing required parameters: domain, version, file_path", null)
            return
        }
        // With version "" and file_path "", the clear branch runs even when `clear_cache` is
        // false. With version "" and file_path "a.json", the reload branch runs.
        val isEmptyConfig = configVersion.isEmpty() && filePath.isEmpty()
        Logger.info(handler, "Processing domain filter reload request", mapOf(
            "domain" to domain,
            "version" to configVersion,
            "file_path" to filePath,
            "service_type" to serviceType,
            "clear_cache" to clearCache,
            "is_empty_config" to isEmptyConfig,
        ))
        if (clearCache || isEmptyConfig) {
            // The clear branch passes only the domain to the service. The version is still echoed
            // in the reply, marked with operation "clear_cache".
            val r = handler.vpnService.fetchServerStatus(domain)
            r
                .onSuccess {
                    sendSuccess(handler, result, "Domain filter cache cleared successfully", "Domain filter cache cleared successfully", domain, configVersion, mapOf("service_type" to serviceType, "operation" to "clear_cache"))
                }
                .onFailure { err -> sendError(handler, result, "CLEAR_FAILED", "Domain filter cache clear failed", "Failed to clear domain filter cache: ${err.message ?: "unknown error"}", err, mapOf("domain" to domain)) }
        } else {
            // The reload branch passes all three required values, and its reply is marked with
            // operation "reload".
            val r = handler.vpnService.fetchWithDomain(domain, configVersion, filePath)
            r
                .onSuccess {
                    sendSuccess(handler, result, "Domain filter reload completed successfully", "Domain filter reloaded successfully", domain, configVersion, mapOf("service_type" to serviceType, "operation" to "reload"))
                }
                .onFailure { err -> sendError(handler, result, "RELOAD_FAILED", "Domain filter reload failed", "Failed to reload domain filter: ${err.message ?: "unknown error"}", err, mapOf("domain" to domain, "version" to configVersion)) }
        }
    } catch (e: Exception) {
        Logger.error(handler, "Exception handling domain filter operation", e)
        result.error("OPERATION_EXCEPTION", "Exception during domain filter operation: ${e.message}", null)
    }
}

/**
 * Follows the same steps as `reloadDomainFilter`, but calls `fetchIpFilter` to clear and
 * `fetchWithVersion` to reload, and uses "ipfilter" as the default service type.
 */
suspend fun reloadIpFilter(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        Logger.debug(handler, "Received IP filter reload request from Flutter")
        val args = MethodArguments.asMap("reloadIpFilter", arguments, result) ?: return
        val domain = args["domain"] as? String
        val configVersion = args["version"] as? String
        val filePath = args["file_path"] as? String
        val serviceType = args["service_type"] as? String ?: "ipfilter"
        val clearCache = args["clear_cache"] as? Boolean ?: false

        if (domain == null || configVersion == null || filePath == null) {
            Logger.error(handler, "Missing required parameters for reloadIpFilter", null)
            result.error("INVALID_ARGUMENTS", "Missing required parameters: domain, version, file_path", null)
            return
        }

        // Check if this is an empty config request
        val isEmptyConfig = configVersion.isEmpty() && filePath.isEmpty()

        Logger.info(handler, "Processing IP filter reload request", mapOf(
            "domain" to domain,
            "version" to configVersion,
            "file_path" to filePath,
            "service_type" to serviceType,
            "clear_cache" to clearCache,
            "is_empty_config" to isEmptyConfig
        ))

        if (clearCache || isEmptyConfig) {
            val r = handler.vpnService.fetchIpFilter(domain)
            r
                .onSuccess {
                    sendSuccess(handler, result, "IP filter cache cleared successfully", "IP filter cache cleared successfully", domain, configVersion, mapOf("service_type" to serviceType, "operation" to "clear_cache"))
                }
                .onFailure { err -> sendError(handler, result, "CLEAR_FAILED", "IP filter cache clear failed", "Failed to clear IP filter cache: ${err.message ?: "unknown error"}", err, mapOf("domain" to domain)) }
        } else {
            val r = handler.vpnService.fetchWithVersion(domain, configVersion, filePath)
            r
                .onSuccess {
                    sendSuccess(handler, result, "IP filter reload completed successfully", "IP filter reloaded successfully", domain, configVersion, mapOf("service_type" to serviceType, "operation" to "reload"))
                }
                .onFailure { err -> sendError(handler, result, "RELOAD_FAILED", "IP filter reload failed", "Failed to reload IP filter: ${err.message ?: "unknown error"}", err, mapOf("domain" to domain, "version" to configVersion)) }
        }

    } catch (e: Exception) {
        Logger.error(handler, "Exception handling IP filter operation", e)
        result.error("OPERATION_EXCEPTION", "Exception during IP filter operation: ${e.message}", null)
    }
}

/**
 * This handler has no clear branch, and it also requires `device_uuid`. All five values are
 * bundled into a single map for `fetchWithParams`.
 */
suspend fun reloadKeepalive(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        Logger.debug(handler, "Received keepalive reload request from Flutter")
        val args = MethodArguments.asMap("reloadKeepalive", arguments, result) ?: return
        val domain = args["domain"] as? String
        val configVersion = args["version"] as? String
        val filePath = args["file_path"] as? String
        val serviceType = args["service_type"] as? String ?: "keepalive"
        val deviceUuid = args["device_uuid"] as? String
        if (domain == null || configVersion == null || filePath == null || deviceUuid == null) {
            Logger.error(handler, "Missing required parameters for reloadKeepalive", null)
            result.error("INVALID_ARGUMENTS", "Missing required parameters: domain, version, file_path, device_uuid", null)
            return
        }
        // The log entry leaves out `file_path` and `device_uuid`, although both are sent to the
        // service.
        Logger.info(handler, "Processing keepalive reload request", mapOf("domain" to domain, "version" to configVersion, "service_type" to serviceType))
        val params = mapOf("domain" to domain, "version" to configVersion, "file_path" to filePath, "service_type" to serviceType, "device_uuid" to deviceUuid)
        val r = handler.vpnService.fetchWithParams(params)
        r
            .onSuccess {
                // Unlike the filter handlers, this reply carries no "operation" key.
                sendSuccess(handler, result, "Keepalive reload completed successfully", "keepalive reloaded successfully", domain, configVersion, mapOf("service_type" to serviceType))
            }
            .onFailure { e -> sendError(handler, result, "RELOAD_FAILED", "Keepalive reload failed", "Failed to reload keepalive: ${e.message ?: "unknown error"}", e, mapOf("domain" to domain, "version" to configVersion)) }
    } catch (e: Exception) {
        Logger.error(handler, "Exception handling keepalive reload request", e)
        result.error("RELOAD_EXCEPTION", "Exception during keepalive reload: ${e.message}", null)
    }
}

/**
 * Here `service_type` is passed on to the service and is also spliced into every message. With the
 * default, for example, the success message reads "serverlist reloaded successfully".
 */
suspend fun reloadServerList(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        Logger.debug(handler, "Received serverlist reload request from Flutter")
        val args = MethodArguments.asMap("reloadServerList", arguments, result) ?: return
        val domain = args["domain"] as? String
        val configVersion = args["version"] as? String
        val filePath = args["file_path"] as? String
        val serviceType = args["service_type"] as? String ?: "serverlist"
        if (domain == null || configVersion == null || filePath == null) {
            Logger.error(handler, "Missing required parameters for reloadServerList", null)
            result.error("INVALID_ARGUMENTS", "Missing required parameters: domain, version, file_path", null)
            return
        }
        Logger.info(handler, "Processing $serviceType reload request", mapOf("domain" to domain, "version" to configVersion, "file_path" to filePath, "service_type" to serviceType))
        val r = handler.vpnService.reportIpFilter(domain, configVersion, filePath, serviceType)
        r
            .onSuccess {
                sendSuccess(handler, result, "$serviceType reload completed successfully", "$serviceType reloaded successfully", domain, configVersion, mapOf("service_type" to serviceType))
            }
            .onFailure { e -> sendError(handler, result, "RELOAD_FAILED", "$serviceType reload failed", "Failed to reload $serviceType: ${e.message ?: "unknown error"}", e, mapOf("domain" to domain, "version" to configVersion, "service_type" to serviceType)) }
    } catch (e: Exception) {
        // The catch-block texts always name the server list, whatever `service_type` was given.
        Logger.error(handler, "Exception handling serverlist reload request", e)
        result.error("RELOAD_EXCEPTION", "Exception during serverlist reload: ${e.message}", null)
    }
}

suspend fun setServerProviderUrl(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        Logger.debug(handler, "Android setServerProviderUrl method called - starting processing")
        val url = (arguments as? Map<*, *>)?.get("url") as? String
        // A missing URL, or one that is not a string, is logged and rejected before the service is
        // called.
        if (url == null) { Logger.error(handler, "Invalid server provider URL arguments: missing url", null); result.error("INVALID_ARGUMENTS", "Missing or invalid URL parameter", null); return }
        Logger.debug("Received server provider URL", mapOf("url" to url))
        val r = handler.vpnService.queryServerStatus(url)
        r
            .onSuccess { Logger.info(handler, "Server provider URL updated successfully", mapOf("url" to url)); result.success(mapOf("success" to true, "message" to "Server provider URL updated successfully")) }
            .onFailure { error ->
                Logger.warn(handler, "Failed to set server provider URL", mapOf("url" to url), error)
                // `classifyError` splits the failure into the code and message sent to Flutter;
                // the numeric code below is derived from that pair.
                val (errorCode, errorMessage) = handler.classifyError(error)
                // INVALID_ARGUMENTS maps to 1202 and SERVER_LIST_NOT_FOUND to 1201. HTTP_ERROR
                // maps to 1203 when its message contains "408" or the lower-case "timeout", so
                // "HTTP 408" gives 1203 but "Timeout" gives 1204. Every other case, 5xx included,
                // gives 1204.
                val serverListCode = when (errorCode) { "INVALID_ARGUMENTS" -> 1202; "SERVER_LIST_NOT_FOUND" -> 1201; "HTTP_ERROR" -> { when { errorMessage.contains("408") || errorMessage.contains("timeout") -> 1203; errorMessage.contains("500") || errorMessage.contains("502") || errorMessage.contains("503") -> 1204; else -> 1204 } }; else -> 1204 }
                // The timestamp is whole seconds, found by integer division of milliseconds; for
                // example, 12,345 ms gives 12.
                result.error(errorCode, errorMessage, mapOf("error_code" to serverListCode, "error_category" to "ServerList", "timestamp" to (System.currentTimeMillis() / 1000)))
            }
    } catch (e: Exception) { Logger.error(handler, "Set server provider URL failed", e); result.error("SET_SERVER_PROVIDER_URL_FAILED", e.message, null) }
}

/**
 * Logs the domain and version, then replies with success, message, domain and version merged with
 * `extra`. A key in `extra` that has the same name as a base key replaces it in the reply.
 */
private fun sendSuccess(
    handler: VpnMethodChannelHandler,
    result: MethodChannel.Result,
    logMsg: String,
    message: String,
    domain: String,
    configVersion: String?,
    extra: Map<String, Any?>
) {
    val log = mutableMapOf<String, Any?>()
    log["domain"] = domain
    // The version key is written only when a version is present, in both the log and the reply.
    if (configVersion != null) log["version"] = configVersion
    Logger.info(handler, logMsg, log)
    val resp = mutableMapOf<String, Any?>()
    resp["success"] = true
    resp["message"] = message
    resp["domain"] = domain
    if (configVersion != null) resp["version"] = configVersion
    // `resp + extra` builds a new map in which entries from `extra` win on key clashes.
    result.success(resp + extra)
}

/**
 * `extra` appears only in the warning log. Flutter receives just the error code, the message and
 * null details.
 */
private fun sendError(
    handler: VpnMethodChannelHandler,
    result: MethodChannel.Result,
    type: String,
    logMsg: String,
    message: String,
    error: Throwable?,
    extra: Map<String, Any?>
) {
    // The "error" entry is added after `extra`, so it overrides any "error" key that `extra`
    // already holds, and becomes "unknown" when there is no throwable or it has no message.
    Logger.warn(handler, logMsg, extra + mapOf("error" to (error?.message ?: "unknown")), error)
    result.error(type, message, null)
}
