/*
 * Serves Flutter method-channel calls for the VPN client through extension functions on
 * PlatformChannelHandler, using its context, permissionManager and routingConfigurationManager.
 * The functions cover VPN permission, battery optimization exemption, log export and listing, and
 * routing settings. Each one reads or updates state through a manager, builds a map or string for
 * Dart, and sends it through the given MethodChannel.Result. Anything thrown is caught and sent as
 * result.error with a code specific to that function. The two request functions can only open
 * system UI when the handler's context is an Activity; otherwise they reply with success, a false
 * flag and guidance text instead of an error. All but handleGetLogDirectory are suspend functions,
 * so they must be called from a coroutine.
 */
package com.pelvafen.client.presentation.flutter

import android.app.Activity
import android.net.VpnService
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.LoggingManager
import com.pelvafen.client.presentation.flutter.PlatformChannelHandlerKt.requireMapArgs
import io.flutter.plugin.common.MethodChannel

/**
 * Configuration and utility management for Platform Channel
 */

/**
 * Handle VPN permission request
 */
suspend fun PlatformChannelHandler.handleRequestVPNPermission(result: MethodChannel.Result) {
    try {
        logInfo("Processing VPN permission request")
        
        // This one status check decides the branch below. Its status value is also reused in every
        // reply that reports the permission as not granted.
        val permissionStatus = permissionManager.checkVPNPermissionStatus()
        
        if (permissionStatus.granted) {
            // Permission is already granted
            result.success(
                mapOf(
                    "granted" to true,
                    "status" to permissionStatus.status.value,
                    "message" to "VPN\u6743\u9650\u5df2\u6388\u6743"
                )
            )
            logInfo("VPN permission already granted")
        } else {
            // Need to request permission using Activity context
            val activity = context as? Activity
            // Only an Activity can start the system consent screen. The safe cast gives null for
            // an application or service context, which sends control to the else branch that
            // replies without launching anything.
            if (activity != null) {
                logInfo("Starting VPN permission request with Activity context", 
                    mapOf("activity_class" to (activity::class.simpleName ?: "Unknown")))
                
                try {
                    // Returns an intent for the system dialog if permission still has to be granted
                    val vpnIntent = VpnService.prepare(activity)
                    // VpnService.prepare returns an Intent when the user still has to consent and
                    // null when the app is already prepared. A null here can follow a not-granted
                    // answer from permissionManager, so that branch replies granted true with the
                    // literal status "authorized" instead of the manager's status.
                    if (vpnIntent != null) {
                        // Permission is required, launch the system dialog
                        logInfo("VPN permission required, launching system dialog")
                        // The user's choice is delivered to the Activity's onActivityResult under
                        // request code 1001, not to this call. The reply below can therefore only
                        // say granted false with requires_user_action, and Dart learns the outcome
                        // by checking again, for example through handleCheckVPNPermission.
                        activity.startActivityForResult(vpnIntent!!, 1001)
                        
                        result.success(
                            mapOf(
                                "granted" to false,
                                "status" to permissionStatus.status.value,
                                "message" to "VPN\u6743\u9650\u8bf7\u6c42\u5df2\u542f\u52a8\uff0c\u8bf7\u5728\u7cfb\u7edf\u5bf9\u8bdd\u6846\u4e2d\u9009\u62e9\'\u5141\u8bb8\'",
                                "requires_user_action" to true,
                                "guidance" to "\u7cfb\u7edf\u5df2\u663e\u793aVPN\u6743\u9650\u8bf7\u6c42\u5bf9\u8bdd\u6846\uff0c\u8bf7\u70b9\u51fb\'\u5141\u8bb8\'\u4ee5\u6388\u6743VPN\u529f\u80fd"
                            )
                        )
                        logInfo("VPN permission dialog launched successfully")
                    } else {
                        // Permission already granted (prepare returns null)
                        result.success(
                            mapOf(
                                "granted" to true,
                                "status" to "authorized",
                                "message" to "VPN\u6743\u9650\u5df2\u6388\u6743"
                            )
                        )
                        logInfo("VPN permission already granted")
                    }
                } catch (e: Exception) {
                    logError("Failed to launch VPN permission request", e)
                    // If prepare or startActivityForResult throws, the failure still goes back as
                    // a success reply with granted false, and the exception message is appended to
                    // the message text. Only exceptions from outside this inner try reach
                    // result.error.
                    result.success(
                        mapOf(
                            "granted" to false,
                            "status" to permissionStatus.status.value,
                            "message" to "\u65e0\u6cd5\u542f\u52a8VPN\u6743\u9650\u8bf7\u6c42\uff1a${e.message}",
                            "requires_user_action" to true,
                            "guidance" to "\u8bf7\u624b\u52a8\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u542f\u7528VPN\u6743\u9650"
                        )
                    )
                }
            } else {
                logError("Context is not an Activity, cannot request VPN permission",
                    mapOf("context_type" to (context::class.simpleName ?: "Unknown")))
                
                // A non-Activity context produces the same keys as a launched dialog. Dart can
                // tell the two cases apart only by the message and guidance text.
                result.success(
                    mapOf(
                        "granted" to false,
                        "status" to permissionStatus.status.value,
                        "message" to "\u65e0\u6cd5\u8bf7\u6c42VPN\u6743\u9650\uff1a\u9700\u8981Activity\u4e0a\u4e0b\u6587",
                        "requires_user_action" to true,
                        "guidance" to "\u8bf7\u624b\u52a8\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u542f\u7528VPN\u6743\u9650"
                    )
                )
            }
        }
    } catch (e: Exception) {
        logError("VPN permission request failed", e)
        // This catches failures of the status check itself, such as an exception from
        // checkVPNPermissionStatus, and reports them under their own error code.
        result.error("VPN_PERMISSION_REQUEST_FAILED", e.message, null)
    }
}

/**
 * Handle battery optimization request
 */
suspend fun PlatformChannelHandler.handleRequestBatteryOptimization(result: MethodChannel.Result) {
    try {
        logInfo("Processing battery optimization exemption request")
        
        // When the app is already exempt, no settings screen is opened and the reply reports
        // ignored true right away.
        if (permissionManager.isBatteryOptimizationIgnored()) {
            result.success(
                mapOf(
                    "ignored" to true,
                    "status" to "ignored",
                    "message" to "\u5e94\u7528\u5df2\u5728\u7535\u6c60\u4f18\u5316\u767d\u540d\u5355\u4e2d"
                )
            )
            logInfo("Battery optimization already ignored")
        } else {
            // Try to request battery optimization exemption using Activity context
            val activity = context as? Activity
            if (activity != null) {
                logInfo("Starting battery optimization exemption request with Activity context",
                    mapOf("activity_class" to (activity::class.simpleName ?: "Unknown")))
                
                // The reply is sent immediately after this call, without waiting for the user.
                // "optimized" describes the state before the user acts, so Dart has to call
                // handleCheckBatteryOptimization later to see whether the exemption was granted.
                permissionManager.requestBatteryOptimizationExemption(activity)
                
                result.success(
                    mapOf(
                        "ignored" to false,
                        "status" to "optimized",
                        "message" to "\u7535\u6c60\u4f18\u5316\u6743\u9650\u8bf7\u6c42\u5df2\u542f\u52a8\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8",
                        "requires_user_action" to true,
                        "guidance" to "\u7cfb\u7edf\u5c06\u6253\u5f00\u7535\u6c60\u4f18\u5316\u8bbe\u7f6e\u9875\u9762\uff0c\u8bf7\u5c06\u672c\u5e94\u7528\u52a0\u5165\u767d\u540d\u5355"
                    )
                )
                logInfo("Battery optimization exemption request launched successfully")
            } else {
                logError("Context is not an Activity, cannot request battery optimization",
                    mapOf("context_type" to (context::class.simpleName ?: "Unknown")))
                
                // As in the VPN handler, a missing Activity is still reported as success with
                // ignored false. Only the message and guidance strings differ from the launched
                // case.
                result.success(
                    mapOf(
                        "ignored" to false,
                        "status" to "optimized",
                        "message" to "\u65e0\u6cd5\u8bf7\u6c42\u7535\u6c60\u4f18\u5316\u6743\u9650\uff1a\u9700\u8981Activity\u4e0a\u4e0b\u6587",
                        "requires_user_action" to true,
                        "guidance" to "\u8bf7\u624b\u52a8\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5c06\u5e94\u7528\u52a0\u5165\u7535\u6c60\u4f18\u5316\u767d\u540d\u5355"
                    )
                )
            }
        }
    } catch (e: Exception) {
        logError("Battery optimization request failed", e)
        result.error("BATTERY_OPTIMIZATION_REQUEST_FAILED", e.message, null)
    }
}

/**
 * Handle VPN permission check
 */
suspend fun PlatformChannelHandler.handleCheckVPNPermission(result: MethodChannel.Result) {
    try {
        logInfo("Processing VPN permission check request")
        
        val permissionResult = permissionManager.checkVPNPermissionStatus()
        
        // Unlike the request handler, this check never opens system UI. The message is
        // permissionManager's userMessage passed through unchanged.
        result.success(
            mapOf(
                "granted" to permissionResult.granted,
                "status" to permissionResult.status.value,
                "message" to permissionResult.userMessage
            )
        )
        
        logInfo("VPN permission check completed", mapOf(
            "granted" to permissionResult.granted,
            "status" to permissionResult.status.value
        ))
    } catch (e: Exception) {
        logError("VPN permission check failed", e)
        result.error("VPN_PERMISSION_CHECK_FAILED", e.message, null)
    }
}

/**
 * Handle battery optimization check
 */
suspend fun PlatformChannelHandler.handleCheckBatteryOptimization(result: MethodChannel.Result) {
    try {
        logInfo("Processing battery optimization check request")
        
        val isIgnored = permissionManager.isBatteryOptimizationIgnored()
        
        // The recommendation key is always present in the map. Its value is null when the app is
        // already exempt, so Dart should expect a null entry rather than a missing key.
        result.success(
            mapOf(
                "ignored" to isIgnored,
                "status" to if (isIgnored) "ignored" else "optimized",
                "message" to if (isIgnored) "应用已在电池优化白名单中" else "应用未在电池优化白名单中",
                "recommendation" to if (!isIgnored) "建议将应用加入电池优化白名单以确保VPN稳定运行" else null
            )
        )
        
        logInfo("Battery optimization status checked", mapOf("ignored" to isIgnored))
    } catch (e: Exception) {
        logError("Battery optimization check failed", e)
        result.error("BATTERY_OPTIMIZATION_CHECK_FAILED", e.message, null)
    }
}

/**
 * Handle log export
 */
suspend fun PlatformChannelHandler.handleExportLogs(args: Any?, result: MethodChannel.Result) {
    try {
        logInfo("Processing log export request")
        
        val arguments = args as? Map<*, *>
        // The format falls back to "json" when args is not a map, has no "format" key, or holds a
        // non-String value. For example, {"format": 5} and null args both export as "json".
        val format = arguments?.get("format") as? String ?: "json"
        
        val loggingManager = LoggingManager.getInstance(context)
        val exportPath = loggingManager.exportLogs(format)
        
        // An empty path returned by exportLogs is treated as failure even though nothing was
        // thrown.
        if (exportPath.isNotEmpty()) {
            result.success(exportPath)
            logInfo("Log export completed successfully", mapOf("path" to exportPath))
        } else {
            // This uses the same EXPORT_FAILED code as the catch block, so Dart sees one code for
            // both cases. The fixed message here tells them apart from the exception's message.
            result.error("EXPORT_FAILED", "Failed to export logs", null)
            logError("Log export failed - empty path returned")
        }
    } catch (e: Exception) {
        logError("Log export failed", e)
        result.error("EXPORT_FAILED", e.message, null)
    }
}

/**
 * Handle get log directory
 */
fun PlatformChannelHandler.handleGetLogDirectory(result: MethodChannel.Result) {
    // This function is not suspend, so the directory listing and the per-file length and
    // lastModified reads run synchronously on the caller's thread.
    try {
        val loggingManager = LoggingManager.getInstance(context)
        val logPath = loggingManager.getLogDirectoryPath()
        val logFiles = loggingManager.getLogFiles()
        
        // fileCount always equals the length of the files list. size is File.length in bytes and
        // lastModified is milliseconds since the epoch; both are 0 for a file that has disappeared
        // since getLogFiles listed it.
        val directoryInfo = mapOf(
            "path" to logPath,
            "fileCount" to logFiles.size,
            "files" to logFiles.map { file ->
                mapOf(
                    "name" to file.name,
                    "size" to file.length(),
                    "lastModified" to file.lastModified()
                )
            }
        )
        
        result.success(directoryInfo)
        logInfo("Log directory info retrieved", mapOf("path" to logPath, "fileCount" to logFiles.size))
    } catch (e: Exception) {
        logError("Failed to get log directory info", e)
        result.error("GET_LOG_DIRECTORY_FAILED", e.message, null)
    }
}

/**
 * Handle get routing settings request
 */
suspend fun PlatformChannelHandler.handleGetRoutingSettings(result: MethodChannel.Result) {
    try {
        logInfo("Processing get routing settings request")
        
        // Convert routing configuration to Flutter format
        val flutterSettings = routingConfigurationManager.toFlutterSettingsMap()
        
        // The "unknown" and empty-string fallbacks apply to this log line only. The map sent to
        // Dart is passed on unchanged, missing keys included.
        logInfo("Retrieved routing settings from memory", 
            mapOf(
                "mode" to (flutterSettings["mode"] ?: "unknown"),
                "custom_routes" to (flutterSettings["custom_routes"] ?: "")
            )
        )
        
        result.success(flutterSettings)
        
        logDebug("Get routing settings completed")
    } catch (e: Exception) {
        logError("Get routing settings failed", e)
        result.error("GET_ROUTING_SETTINGS_FAILED", e.message, null)
    }
}

/**
 * Handle set routing settings request
 */
suspend fun PlatformChannelHandler.handleSetRoutingSettings(args: Any?, result: MethodChannel.Result) {
    try {
        logInfo("Processing set routing settings request")

        // Parse arguments using extension function with unified error handling
        val flutterSettings = requireMapArgs(result, args, "setRoutingSettings") ?: return

        // Reaching this line means requireMapArgs returned a map. On null the function already
        // returned, and this handler sends no reply of its own on that path. The whole map is
        // logged through toString at debug level.
        logDebug("Received routing settings", mapOf(
            "settings" to flutterSettings.toString()
        ))

        // Update configuration using routingConfigurationManager (in-memory)
        val success = routingConfigurationManager.updateFromFlutterSettings(flutterSettings)
        // A false return becomes UPDATE_FAILED, while an exception from updateFromFlutterSettings
        // becomes SET_ROUTING_SETTINGS_FAILED. Dart can therefore tell a rejected update from a
        // crashed one.
        if (success) {
            logInfo("Routing settings updated successfully in memory",
                mapOf(
                    "mode" to (flutterSettings["mode"] ?: "unknown"),
                    "custom_routes" to (flutterSettings["custom_routes"] ?: "")
                )
            )

            result.success(mapOf(
                "success" to true,
                "message" to "Routing settings updated successfully"
            ))
        } else {
            logError("Failed to update routing settings in memory")
            result.error("UPDATE_FAILED", "Failed to update routing settings", null)
        }

        // This runs after both branches, so the "completed" log line does not mean the update
        // succeeded.
        logInfo("Set routing settings completed")
    } catch (e: Exception) {
        logError("Set routing settings failed", e)
        result.error("SET_ROUTING_SETTINGS_FAILED", e.message, null)
    }
}
