/*
 * Serves Flutter method-channel requests for the VPN backend: each function casts
 * handler.vpnService to VpnManager, runs one service operation and replies through the
 * MethodChannel.Result, logging via Logger2. Connect validates a server_id argument, persists any
 * returned interface_info through FileUtils, and on failure builds channel error codes from a
 * VPNServiceError or from fixed fallbacks. Query and health functions run their fetches on
 * Dispatchers.IO and wrap the payload in a map with "success" and "data" keys. Thrown exceptions,
 * including a failed cast of vpnService, are caught and turned into error replies, except in
 * checkHealth, which replies success with false.
 */
package app.login

import app.trace.FileUtils
import app.vpn2.VpnManager
import io.flutter.plugin.common.MethodChannel
import routing.Logger2

/**
 * An already initialized backend is not reset and gets success(true); only an uninitialized one is
 * reset, where a failed Result is reported as INIT_FAILED and a thrown exception as
 * BACKEND_INIT_FAILED.
 */
internal suspend fun initializeBackend(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
    try {
        val vpnService = handler.vpnService as VpnManager
        if (!vpnService.isVpnInitialized()) {
            val resetResult = vpnService.resetToDisconnectedState()
            if (resetResult.isFailure) {
                Logger2.logError(handler, "Backend initialization failed", resetResult.exceptionOrNull())
                result.error("INIT_FAILED", resetResult.exceptionOrNull()?.message ?: "Initialization failed", null)
                // Returning here keeps the success reply below from being sent after the error
                // reply.
                return
            }
        }
        
        Logger2.logInfo(handler, "Backend initialization completed successfully")
        result.success(true)
    } catch (e: Exception) {
        Logger2.logError(handler, "Backend initialization failed", e)
        result.error("BACKEND_INIT_FAILED", "Failed to initialize backend: ${e.message}", null)
    }
}

internal suspend fun connect(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        // A non-map argument or a missing or non-string server_id becomes null and is rejected as
        // INVALID_ARGUMENTS before the service is called.
        val args = arguments as? Map<*, *>
        val serverId = args?.get("server_id") as? String
        
        if (serverId == null) {
            result.error("INVALID_ARGUMENTS", "Server ID is required", null)
            return
        }
        
        Logger2.logData("Processing connect request", mapOf("server_id" to serverId))
        
        val connectResult = (handler.vpnService as VpnManager).fetchDns(serverId)
        
        if (connectResult.isSuccess) {
            // Store interface_info from connection result
            @Suppress("UNCHECKED_CAST")
            val resultData = connectResult.getOrNull() as Map<String, Any?>?
            if (resultData != null) {
                // Only a non-null interface_info entry is stored, under the same key; a null
                // result map or a missing entry leaves whatever was stored before.
                val interfaceInfo = resultData["interface_info"]
                if (interfaceInfo != null) {
                    FileUtils.put(handler, "interface_info", interfaceInfo)
                }
            }
            
            result.success(true)
            Logger2.logInfo(handler, "Connect request completed successfully")
        } else {
            // Get detailed error information
            val exception = connectResult.exceptionOrNull()
            // Falls back to "Connection failed" when the Result holds no exception or the
            // exception has no message.
            val errorMessage = exception?.message ?: "Connection failed"
            
            // Determine error code and type based on exception type
            val errorCode = when (exception) {
                is com.pelvafen.client.infrastructure.error.VPNServiceError -> exception.errorCode.code.toString()
                else -> "1004"
            }
            
            // The channel error code and the details map use the same choice: a VPNServiceError
            // supplies its own code, name and category, and any other failure maps to "1004",
            // CONNECTION_FAILED and "General".
            val errorType = when (exception) {
                is com.pelvafen.client.infrastructure.error.VPNServiceError -> exception.errorName
                else -> "CONNECTION_FAILED"
            }
            
            Logger2.logError(handler, "Connect request failed", exception)
            
            // The details repeat the code as a number next to the string code, and timestamp is in
            // whole seconds, so 1700000000123 ms becomes 1700000000.
            result.error(
                errorCode,
                errorMessage,
                mapOf(
                    "error_type" to errorType,
                    "error_message" to errorMessage,
                    "error_code" to when (exception) {
                        is com.pelvafen.client.infrastructure.error.VPNServiceError -> exception.errorCode.code
                        else -> 1004
                    },
                    "error_category" to when (exception) {
                        is com.pelvafen.client.infrastructure.error.VPNServiceError -> exception.errorCode.category
                        else -> "General"
                    },
                    "timestamp" to System.currentTimeMillis() / 1000
                )
            )
        }
    } catch (e: Exception) {
        // Covers exceptions thrown instead of returned in the Result, such as the cast of
        // vpnService failing; the message sent may be null.
        Logger2.logError(handler, "Connect failed", e)
        result.error("CONNECTION_FAILED", e.message, null)
    }
}

internal suspend fun disconnect(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
    try {
        Logger2.logInfo(handler, "Processing disconnect request")
        
        val disconnectResult = (handler.vpnService as VpnManager).fetchSrStatus()
        
        // A failed disconnect Result is reported as success(false), not as an error; only a thrown
        // exception produces DISCONNECTION_FAILED.
        result.success(disconnectResult.isSuccess)
        Logger2.logInfo(handler, "Disconnect request completed")
    } catch (e: Exception) {
        Logger2.logError(handler, "Disconnect failed", e)
        result.error("DISCONNECTION_FAILED", e.message, null)
    }
}

internal suspend fun forceResetConnection(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
    try {
        val args = arguments as? Map<*, *>
        // The default reason is used when arguments are not a map or "reason" is absent or not a
        // string.
        val reason = args?.get("reason") as? String ?: "Flutter UI requested reset"

        Logger2.logInfoWithData(handler, "Processing force reset connection state request", mapOf("reason" to reason))

        val resetResult = (handler.vpnService as VpnManager).fetchAuthInfo(reason)

        if (resetResult.isSuccess) {
            result.success(true)
            Logger2.logInfo(handler, "Force reset connection state completed successfully")
        } else {
            Logger2.logError(handler, "Force reset connection state failed", resetResult.exceptionOrNull())
            result.error("FORCE_RESET_FAILED", resetResult.exceptionOrNull()?.message ?: "Force reset failed", null)
        }
    } catch (e: Exception) {
        Logger2.logError(handler, "Force reset connection state failed", e)
        result.error("FORCE_RESET_FAILED", e.message, null)
    }
}

internal suspend fun queryInterfaceInfo(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
    try {
        val vpnService = handler.vpnService as VpnManager
        // The fetch runs on the IO dispatcher, and the reply is sent after the coroutine returns
        // to the caller's context.
        val interfaceInfo = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            vpnService.fetchSrInterfaceInfo()
        }
        result.success(mapOf("success" to true, "data" to interfaceInfo.toMap()))
    } catch (e: Exception) {
        Logger2.logError(handler, "Interface info query failed", e)
        result.error("INTERFACE_QUERY_FAILED", e.message, null)
    }
}

internal suspend fun queryStatus(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
    try {
        val vpnService = handler.vpnService as VpnManager
        val statusInfo = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            vpnService.fetchStatus()
        }
        result.success(mapOf("success" to true, "data" to statusInfo.toMap()))
    } catch (e: Exception) {
        Logger2.logError(handler, "Status query failed", e)
        result.error("STATUS_QUERY_FAILED", e.message, null)
    }
}

internal suspend fun checkHealth(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
    try {
        val vpnService = handler.vpnService as VpnManager
        
        // An uninitialized backend yields false at once; otherwise the value returned by
        // awaitDisconnected on the IO dispatcher becomes the health result.
        val healthResult = if (vpnService.isVpnInitialized()) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                vpnService.awaitDisconnected()
            }
        } else {
            false
        }
        
        // Get app version information
        val context = handler.context
        
        // Version lookup errors are caught here so they do not fail the whole check, and a null
        // versionName also becomes "unknown".
        val version = try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
        
        // Status is fetched even when the backend is uninitialized, and an exception here falls
        // through to the catch below.
        val statusInfo = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            vpnService.fetchStatus()
        }
        // "status" is always the literal "healthy"; the real outcome is carried by the "success"
        // key of the reply.
        val healthData = mapOf(
            "status" to "healthy",
            "version" to version,
            "vpn_status" to statusInfo.status
        )
        
        result.success(mapOf(
            "success" to healthResult,
            "data" to healthData
        ))
    } catch (e: Exception) {
        Logger2.logError(handler, "Health check failed", e)
        // Failures are replied through success with only success false and no "data" key, so
        // callers never receive a channel error from this function.
        result.success(mapOf("success" to false))
    }
}
