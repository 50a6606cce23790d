/*
 * Top-level suspend functions that serve Flutter method-channel calls for the VPN connection
 * lifecycle, status queries, health checks and backend startup. Each takes the shared
 * PlatformChannelHandler and replies through the MethodChannel.Result it is given. Each one reads
 * its arguments map if it has one, calls handler.vpnServiceInterface, logs through the handler's
 * logging extensions, and turns a failed Kotlin Result or a thrown Exception into result.error
 * with its own code. Connect also pushes interface details through the handler's event path before
 * replying. Initialization is lazy: handleInitializeBackendFromFlutter calls initialize only when
 * isInitialized is false, and handleHealthCheck reports unhealthy while it is false.
 */
package com.pelvafen.client.presentation.flutter

import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import io.flutter.plugin.common.MethodChannel

/**
 * Platform Channel Connection Handler
 *
 * Handles VPN connection lifecycle operations:
 * - connect: Initiate VPN connection to a server
 * - disconnect: Tear down VPN connection
 * - getStatus: Query current connection state
 * - getInterfaceInfo: Get interface details
 * - forceResetConnectionState: Emergency state reset
 */

// ==================== Connection Handlers ====================

internal suspend fun handleConnect(
    handler: PlatformChannelHandler,
    arguments: Any?,
    result: MethodChannel.Result
) {
    try {
        // Arguments arrive untyped from the channel, and the safe cast yields null for anything
        // that is not a map. A missing or wrongly shaped payload therefore falls through to the
        // server_id check instead of throwing.
        val arguments = arguments as? Map<*, *>
        // A server_id that is absent or not a String becomes null, so a numeric value such as 42
        // yields null and the call is rejected below.
        val serverId = arguments?.get("server_id") as? String

        // Rejecting here means connect is never called without a server id; the reply is
        // INVALID_ARGUMENTS with no details.
        if (serverId == null) {
            result.error("INVALID_ARGUMENTS", "Server ID is required", null)
            return
        }

        handler.logInfo("Processing connect request", mapOf("server_id" to serverId))
        // connect reports failure through a Result rather than an exception, so both the failure
        // branch below and the outer catch are needed.
        val connectResult = handler.vpnServiceInterface.connect(serverId)
        if (connectResult.isFailure) {
            val error = connectResult.exceptionOrNull()

            // Enhanced error information for Flutter
            val errorMessage = error?.message ?: "Connection failed"
            // When the failure is a VPNServiceError, its own type, numeric code and category are
            // used; any other throwable gets CONNECTION_FAILED, 1004 and General.
            val errorType =
                if (error is com.pelvafen.client.infrastructure.error.VPNServiceError) {
                    error.errorType
                } else {
                    "CONNECTION_FAILED"
                }
            // MethodChannel error codes are Strings, so the numeric code is converted here, while
            // the same number is also sent as an integer under error_code in the details map.
            val errorCode =
                if (error is com.pelvafen.client.infrastructure.error.VPNServiceError) {
                    error.errorCode.code.toString()
                } else {
                    "1004"
                }

            // Log structured error information
            handler.logError("Connect request failed", error)

            // Return enhanced error with context
            result.error(
                errorCode,
                errorMessage,
                mapOf(
                    "error_type" to errorType,
                    "error_message" to errorMessage,
                    "error_code" to (
                        if (error is com.pelvafen.client.infrastructure.error.VPNServiceError) {
                            error.errorCode.code
                        } else {
                            1004
                        }
                    ),
                    "error_category" to (
                        if (error is com.pelvafen.client.infrastructure.error.VPNServiceError) {
                            error.errorCode.category
                        } else {
                            "General"
                        }
                    ),
                    "timestamp" to (System.currentTimeMillis() / 1000)
                )
            )
            // Returning here keeps success from also being sent for the same call.
            return
        }

        // 接口信息将通过EventChannel推送到Flutter
        (connectResult.getOrNull() as? Map<*, *>)?.let { connectionResult ->
            connectionResult["interface_info"]?.let { interfaceInfo ->
                handler.sendEvent("interface_info", interfaceInfo)
            }
        }
        // The reply carries only true; a connect result that is not a map, or has no
        // interface_info entry, still counts as success without any event being sent.
        result.success(true)
        handler.logInfo("Connect request completed successfully")
    } catch (e: Exception) {
        // An exception from the connect call, the logging or the event sending lands here. It is
        // reported as CONNECTION_FAILED with the raw message and none of the structured details of
        // the failure branch.
        handler.logError("Connect failed", e)
        result.error("CONNECTION_FAILED", e.message, null)
    }
}

internal suspend fun handleDisconnect(
    handler: PlatformChannelHandler,
    result: MethodChannel.Result
) {
    try {
        handler.logInfo("Processing disconnect request")
        // A failed disconnect is not sent as a channel error; the returned Result only decides
        // whether Flutter receives true or false.
        val disconnectResult = handler.vpnServiceInterface.disconnect()

        result.success(disconnectResult.isSuccess)
        handler.logInfo("Disconnect request completed")
    } catch (e: Exception) {
        // Only a thrown exception produces DISCONNECTION_FAILED.
        handler.logError("Disconnect failed", e)
        result.error("DISCONNECTION_FAILED", e.message, null)
    }
}

internal suspend fun handleForceResetConnectionState(
    handler: PlatformChannelHandler,
    arguments: Any?,
    result: MethodChannel.Result
) {
    try {
        val arguments = arguments as? Map<*, *>
        // Missing arguments, or a reason that is not a String, fall back to the fixed default, so
        // the service always receives a reason.
        val reason = arguments?.get("reason") as? String ?: "Flutter UI requested reset"

        handler.logInfo("Processing force reset connection state request", mapOf("reason" to reason))

        val resetResult = handler.vpnServiceInterface.forceResetConnectionState(reason)
        // Both a failed Result and a thrown exception reply FORCE_RESET_FAILED, so Flutter sees
        // the same code for either path.
        if (resetResult.isFailure) {
            val error = resetResult.exceptionOrNull()
            handler.logError("Force reset connection state failed", error)
            result.error("FORCE_RESET_FAILED", error?.message ?: "Force reset failed", null)
            return
        }

        result.success(true)
        handler.logInfo("Force reset connection state completed successfully")
    } catch (e: Exception) {
        handler.logError("Force reset connection state failed", e)
        result.error("FORCE_RESET_FAILED", e.message, null)
    }
}

// ==================== Information Query Handlers ====================

internal suspend fun handleGetStatus(
    handler: PlatformChannelHandler,
    result: MethodChannel.Result
) {
    try {
        // The reply wraps the status as success true plus its toFlutterMap form; only an exception
        // produces an error here.
        val status = handler.vpnServiceInterface.getStatus()
        result.success(
            mapOf(
                "success" to true,
                "data" to status.toFlutterMap()
            )
        )
    } catch (error: Exception) {
        handler.logError("Status query failed", error)
        result.error("STATUS_QUERY_FAILED", error.message, null)
    }
}

internal suspend fun handleGetInterfaceInfo(
    handler: PlatformChannelHandler,
    result: MethodChannel.Result
) {
    try {
        // Same reply shape as the status query: success true plus the converted interface info.
        val interfaceInfo = handler.vpnServiceInterface.getInterfaceInfo()
        result.success(
            mapOf(
                "success" to true,
                "data" to interfaceInfo.toFlutterMap()
            )
        )
    } catch (error: Exception) {
        handler.logError("Interface info query failed", error)
        result.error("INTERFACE_QUERY_FAILED", error.message, null)
    }
}

internal suspend fun handleHealthCheck(
    handler: PlatformChannelHandler,
    result: MethodChannel.Result
) {
    try {
        // The && short-circuits, so isHealthy is not called while the service is uninitialized,
        // and that case yields success false.
        val healthy = handler.vpnServiceInterface.isInitialized &&
            handler.vpnServiceInterface.isHealthy()

        // getStatus is called again for vpn_status; if it or getAppVersion throws, the catch
        // replaces the whole reply.
        result.success(
            mapOf(
                "success" to healthy,
                "data" to mapOf(
                    "status" to "healthy",
                    "version" to handler.getAppVersion(),
                    "vpn_status" to handler.vpnServiceInterface.getStatus().flutterStatusString
                )
            )
        )
    } catch (error: Exception) {
        handler.logError("Health check failed", error)
        // A failed health check replies through success with success false rather than through
        // result.error, so the Flutter call completes normally.
        result.success(
            mapOf(
                "success" to false
            )
        )
    }
}

// ==================== Initialization Handlers ====================

internal suspend fun handleInitializeBackendFromFlutter(
    handler: PlatformChannelHandler,
    result: MethodChannel.Result
) {
    try {
        // 首先确保VPN服务已初始化
        if (!handler.vpnServiceInterface.isInitialized) {
            // initialize runs only while the service is uninitialized; a later call finds it
            // initialized and replies true straight away.
            val initResult = handler.vpnServiceInterface.initialize()
            if (initResult.isFailure) {
                val error = initResult.exceptionOrNull()
                handler.logError("Backend initialization failed", error)
                // A failed Result gives INIT_FAILED, while a thrown exception below gives
                // BACKEND_INIT_FAILED with a prefixed message.
                result.error("INIT_FAILED", error?.message ?: "Initialization failed", null)
                return
            }
        }

        // 后端现在已经初始化，成功意味着Flutter可以继续进行连接尝试
        handler.logInfo("Backend initialization completed successfully")
        result.success(true)
    } catch (e: Exception) {
        handler.logError("Backend initialization failed", e)
        result.error("BACKEND_INIT_FAILED", "Failed to initialize backend: ${e.message}", null)
    }
}
