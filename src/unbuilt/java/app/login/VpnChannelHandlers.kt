/*
 * Serves Flutter method-channel calls for a VPN client. Each public function takes the caller's
 * VpnMethodChannelHandler and a MethodChannel.Result, reads what it needs through the handler (its
 * context, backend and routing config manager), and answers the Dart side through success or
 * error. The object keeps no state of its own. Only exportLogs suspends: it moves the export onto
 * the IO dispatcher, so it must be called from a coroutine. Thrown failures become channel errors
 * with per-call codes, while permission and battery requests that cannot proceed still reply with
 * success maps flagged requires_user_action.
 */
package app.login

import android.app.Activity
import android.net.VpnService
import app.keepalive.FileTimeComparator
import app.log.LogHolder
import app.logs.LogFileFilter
import app.logs.LogFileManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import routing.Logger2
import java.io.File

/**
 * Holds no fields, so every call depends only on its arguments and on what the handler exposes.
 */
object VpnChannelHandlers {
    /**
     * Replies with the path string returned by the log manager's export. The "format" entry is
     * used only when arguments is a map and that entry is a String; otherwise "json" is used, so
     * null arguments or {"format": 5} both export as json.
     */
    suspend fun exportLogs(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
        try {
            Logger2.debug(handler, "Processing log export request")

            val format = (arguments as? Map<*, *>)?.get("format") as? String ?: "json"
            val logManager = LogFileManager.cache.get(handler.context)

            // The export runs on Dispatchers.IO, and the reply is sent after withContext resumes
            // in the calling coroutine's context. An exception thrown inside propagates out of
            // withContext to the catch below.
            val exportedPath = withContext(Dispatchers.IO) {
                logManager.exportLogs(format)
            }

            // An empty path counts as failure and is reported with the same EXPORT_FAILED code as
            // a thrown exception, but with a fixed message.
            if (exportedPath.isNotEmpty()) {
                result.success(exportedPath)
                Logger2.info(handler, "Log export completed successfully", mapOf("path" to exportedPath))
            } else {
                result.error("EXPORT_FAILED", "Failed to export logs", null)
                Logger2.error(handler, "Log export failed - empty path returned", null)
            }
        } catch (e: Exception) {
            Logger2.error(handler, "Log export failed", e)
            // e.message may be null, in which case the channel error carries no message.
            result.error("EXPORT_FAILED", e.message, null)
        }
    }

    /**
     * Replies with a map holding the log directory's absolute path, the file count, and one
     * name/size/lastModified map per matching file. Sizes and times come from File.length() and
     * File.lastModified(), which return 0 for a file that disappears between listing and reading.
     */
    fun getLogDirectoryInfo(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
        try {
            val logManager = LogFileManager.cache.get(handler.context)
            val logPath = logManager.logDir.getAbsolutePath()
            var logFiles: List<File> = emptyList()
            // Listing errors are logged and swallowed, so the reply still goes out with the path
            // and a count of 0 instead of a channel error.
            try {
                val files = logManager.logDir.listFiles(LogFileFilter())
                // File.listFiles returns null when the directory is missing or cannot be read,
                // which also leaves the list empty.
                if (files != null) {
                    // Order in the reply follows FileTimeComparator.
                    logFiles = files.sortedWith(FileTimeComparator())
                }
            } catch (e: Exception) {
                LogHolder.error(e, "Failed to get log files")
            }

            val response = mapOf(
                "path" to logPath,
                "fileCount" to logFiles.size,
                "files" to logFiles.map {
                    mapOf(
                        "name" to it.name,
                        "size" to it.length(),
                        "lastModified" to it.lastModified()
                    )
                }
            )

            result.success(response)
            Logger2.info(handler, "Log directory info retrieved", mapOf("path" to logPath, "fileCount" to logFiles.size))
        } catch (e: Exception) {
            Logger2.error(handler, "Failed to get log directory info", e)
            result.error("GET_LOG_DIRECTORY_FAILED", e.message, null)
        }
    }

    /**
     * Chooses among four replies: already granted per the backend; consent dialog launched;
     * granted because VpnService.prepare needs no consent; or not granted with guidance when no
     * Activity is available or launching fails.
     */
    fun requestVpnPermission(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
        try {
            Logger2.debug(handler, "Processing VPN permission request")

            val backend = handler.getBackend()
            val permissionResult = backend.vpnPermissionResult()
            val hasPermission = permissionResult.granted
            val status = permissionResult.status.label

            // When the backend reports permission granted, no Activity is needed and prepare is
            // never called.
            if (hasPermission) {
                result.success(
                    mapOf(
                        "granted" to true,
                        "status" to status,
                        "message" to "VPN权限已授权"
                    )
                )
                Logger2.debug(handler, "VPN permission already granted")
            } else {
                val context = handler.context
                var activity: Activity? = null

                // Launching the consent dialog needs an Activity; any other kind of context falls
                // through to the warning branch.
                if (context is Activity) {
                    activity = context
                }

                if (activity != null) {
                    Logger2.info("Starting VPN permission request with Activity context", mapOf("activity_class" to (activity::class.simpleName ?: "Unknown")))
                    try {
                        // VpnService.prepare returns an Intent when user consent is still
                        // required, and null when this app is already prepared.
                        val intent = VpnService.prepare(activity)

                        if (intent != null) {
                            Logger2.debug(handler, "VPN permission required, launching system dialog")
                            val requestCode = 1001
                            // startActivityForResult returns immediately, so the reply below
                            // reports that the dialog was launched, not what the user chose. The
                            // choice reaches the Activity's onActivityResult under request code
                            // 1001, and the Dart side learns the outcome only by asking again.
                            activity.startActivityForResult(intent, requestCode)

                            result.success(
                                mapOf(
                                    "granted" to false,
                                    "status" to status,
                                    "message" to "VPN权限请求已启动，请在系统对话框中选择'允许'",
                                    "requires_user_action" to true,
                                    "guidance" to "系统已显示VPN权限请求对话框，请点击'允许'以授权VPN功能"
                                )
                            )
                            Logger2.debug(handler, "VPN permission dialog launched successfully")
                        } else {
                            // The status here is the fixed string "authorized" rather than the
                            // backend's label, because prepare has just shown that consent exists
                            // even though the backend reported it missing.
                            result.success(
                                mapOf(
                                    "granted" to true,
                                    "status" to "authorized",
                                    "message" to "VPN权限已授权"
                                )
                            )
                            Logger2.debug(handler, "VPN permission already granted")
                        }
                    } catch (e: Exception) {
                        Logger2.error(handler, "Failed to launch VPN permission request", e)
                        result.success(
                            mapOf(
                                "granted" to false,
                                "status" to status,
                                "message" to "无法启动VPN权限请求：${e.message}",
                                "requires_user_action" to true,
                                "guidance" to "请手动在系统设置中启用VPN权限"
                            )
                        )
                    }
                } else {
                    val contextType = context::class.simpleName ?: "Unknown"
                    Logger2.warn("Context is not an Activity, cannot request VPN permission", mapOf("context_type" to contextType))
                    result.success(
                        mapOf(
                            "granted" to false,
                            "status" to status,
                            "message" to "无法请求VPN权限：需要Activity上下文",
                            "requires_user_action" to true,
                            "guidance" to "请手动在系统设置中启用VPN权限"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger2.error(handler, "VPN permission request failed", e)
            result.error("VPN_PERMISSION_REQUEST_FAILED", e.message, null)
        }
    }

    /**
     * Reports the backend's granted flag, status label and user message without prompting and
     * without needing an Activity.
     */
    fun checkVpnPermission(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
        try {
            Logger2.debug(handler, "Processing VPN permission check request")

            val permission = handler.getBackend().vpnPermissionResult()

            result.success(
                mapOf(
                    "granted" to permission.granted,
                    "status" to permission.status.label,
                    "message" to permission.userMessage
                )
            )
            Logger2.info("VPN permission check completed", mapOf("granted" to permission.granted, "status" to permission.status.label))
        } catch (e: Exception) {
            Logger2.error(handler, "VPN permission check failed", e)
            result.error("VPN_PERMISSION_CHECK_FAILED", e.message, null)
        }
    }

    /**
     * Replies early with status "ignored" when the app is already exempt. Otherwise it asks the
     * backend to start the exemption request through an Activity and replies at once with status
     * "optimized" and requires_user_action, without waiting for the user.
     */
    fun requestBatteryOptimizationExemption(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
        try {
            Logger2.debug(handler, "Processing battery optimization exemption request")

            val backend = handler.getBackend()
            // Reading .value initializes the lazy on first use. The exemption check passes
            // backend.context, not handler.context.
            val powerManager = backend.powerManagerLazy.value
            val isIgnoring = powerManager.isIgnoringBatteryOptimizations(backend.context)

            if (isIgnoring) {
                result.success(
                    mapOf(
                        "ignored" to true,
                        "status" to "ignored",
                        "message" to "应用已在电池优化白名单中"
                    )
                )
                Logger2.debug(handler, "Battery optimization already ignored")
                // The return skips the request branch so the result is answered only once.
                return
            }

            val context = handler.context
            if (context is Activity) {
                // ✅🚀 使用 Activity 上下文，直接请求电池优化白名单
                Logger2.info("Starting battery optimization exemption request with Activity context", mapOf("activity_class" to (context::class.simpleName ?: "Unknown")))
                // Calls getBackend() again instead of reusing backend; the reply below is sent as
                // soon as this call returns.
                handler.getBackend().requestIgnoreBatteryOptimizations(context)
                result.success(
                    mapOf(
                        "ignored" to false,
                        "status" to "optimized",
                        "message" to "电池优化权限请求已启动，请在系统设置中允许",
                        "requires_user_action" to true,
                        "guidance" to "系统将打开电池优化设置页面，请将本应用加入白名单"
                    )
                )
                Logger2.debug(handler, "Battery optimization exemption request launched successfully")
            } else {
                val contextType = context::class.simpleName ?: "Unknown"
                Logger2.warn("Context is not an Activity, cannot request battery optimization", mapOf("context_type" to contextType))
                // Nothing is launched without an Activity. The reply still uses success with the
                // same status as a launched request and differs only in message and guidance.
                result.success(
                    mapOf(
                        "ignored" to false,
                        "status" to "optimized",
                        "message" to "无法请求电池优化权限：需要Activity上下文",
                        "requires_user_action" to true,
                        "guidance" to "请手动在系统设置中将应用加入电池优化白名单"
                    )
                )
            }
        } catch (e: Exception) {
            Logger2.error(handler, "Battery optimization request failed", e)
            result.error("BATTERY_OPTIMIZATION_REQUEST_FAILED", e.message, null)
        }
    }

    /**
     * Reports the exemption state without changing it. Status is "ignored" or "optimized",
     * matching the values used by requestBatteryOptimizationExemption.
     */
    fun checkBatteryOptimization(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
        try {
            Logger2.debug(handler, "Processing battery optimization check request")

            val backend = handler.getBackend()
            val powerManager = backend.powerManagerLazy.value
            val isIgnoring = powerManager.isIgnoringBatteryOptimizations(backend.context)

            result.success(
                mapOf(
                    "ignored" to isIgnoring,
                    "status" to if (isIgnoring) "ignored" else "optimized",
                    "message" to if (isIgnoring) {
                        "应用已在电池优化白名单中"
                    } else {
                        "应用未在电池优化白名单中"
                    },
                    "recommendation" to if (!isIgnoring) {
                        "建议将应用加入电池优化白名单以确保VPN稳定运行"
                    } else {
                        // When the app is already exempt, the recommendation key is still present
                        // with a null value, so Dart receives recommendation: null rather than a
                        // missing key.
                        null
                    }
                )
            )
            Logger2.info(handler, "Battery optimization status checked", mapOf("ignored" to isIgnoring))
        } catch (e: Exception) {
            Logger2.error(handler, "Battery optimization check failed", e)
            result.error("BATTERY_OPTIMIZATION_CHECK_FAILED", e.message, null)
        }
    }

    /**
     * Replies with the routing config manager's settings map as is. The log line reads its mode
     * and custom_routes entries and substitutes "unknown" and "" when they are absent.
     */
    fun getRoutingSettings(handler: VpnMethodChannelHandler, result: MethodChannel.Result) {
        try {
            Logger2.debug(handler, "Processing get routing settings request")

            val settings = handler.routingConfigManager.getSettings()

            Logger2.info(handler, "Retrieved routing settings from memory", mapOf("mode" to (settings["mode"] ?: "unknown"), "custom_routes" to (settings["custom_routes"] ?: "")))
            result.success(settings)
            Logger2.info(handler, "Get routing settings completed")
        } catch (e: Exception) {
            Logger2.error(handler, "Get routing settings failed", e)
            result.error("GET_ROUTING_SETTINGS_FAILED", e.message, null)
        }
    }

    /**
     * Passes the argument map to routingConfigManager.update and turns its Boolean result into a
     * success map or an UPDATE_FAILED error.
     */
    fun setRoutingSettings(handler: VpnMethodChannelHandler, arguments: Any?, result: MethodChannel.Result) {
        try {
            Logger2.debug(handler, "Processing set routing settings request")

            // A null from MethodArguments.asMap ends the call here without this method sending any
            // reply.
            val mapArguments = MethodArguments.asMap<Any>("setRoutingSettings", arguments, result) ?: return

            // The whole map is turned into a string for the debug log, so every setting received
            // is written to the log.
            val args = mapArguments.toString()
            Logger2.debug("Received routing settings", mapOf("settings" to args))

            // A false return yields a channel error with code UPDATE_FAILED, while an exception
            // from update yields SET_ROUTING_SETTINGS_FAILED.
            val success = handler.routingConfigManager.update(mapArguments)
            if (success) {
                Logger2.info(handler, "Routing settings updated successfully in memory", mapOf("mode" to (mapArguments["mode"] ?: "unknown"), "custom_routes" to (mapArguments["custom_routes"] ?: "")))
                result.success(
                    mapOf(
                        "success" to true,
                        "message" to "Routing settings updated successfully"
                    )
                )
            } else {
                Logger2.error(handler, "Failed to update routing settings in memory", null)
                result.error("UPDATE_FAILED", "Failed to update routing settings", null)
            }
            // Logged after either outcome, including the failure branch.
            Logger2.debug(handler, "Set routing settings completed")
        } catch (e: Exception) {
            Logger2.error(handler, "Set routing settings failed", e)
            result.error("SET_ROUTING_SETTINGS_FAILED", e.message, null)
        }
    }

}
