/*
 * Bridges a Flutter UI to the Android-side VPN logic over one method channel and one event
 * channel. configureFlutter must run first: it builds both channels from the messenger and
 * registers the handlers. Each incoming method call is launched on an IO coroutine scope,
 * dispatched by its method name, and answered through its Result. While Flutter listens, the event
 * sink is kept in eventSink and also handed to the connection manager's VPN state event sender.
 * cleanup cancels the scope and detaches both channels, and helper methods turn server-list
 * failures into code and message pairs.
 */
package com.pelvafen.client.presentation.flutter

import android.content.Context
import com.pelvafen.client.connection.ConnectionManager
import com.pelvafen.client.domain.interfaces.VPNServiceInterface
import com.pelvafen.client.infrastructure.RoutingConfigurationManager
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.keepalive.KeepaliveEventEmitter
import com.pelvafen.client.platform.PermissionManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Platform Channel handler for Mobile Client.
 * 
 * Handles bidirectional communication between Flutter UI and Android (Kotlin business logic).
 */
class PlatformChannelHandler(
    internal val vpnServiceInterface: VPNServiceInterface,
    internal val context: Context,
    internal val routingConfigurationManager: RoutingConfigurationManager
) : EventChannel.StreamHandler, KeepaliveEventEmitter, KoinComponent {
    
    /**
     * Both channel references stay null until configureFlutter runs and are reset to null by
     * cleanup, so the safe calls in setupChannelHandlers do nothing before then.
     */
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * Set by onListen and cleared by onCancel and cleanup; while it is null, no Flutter listener
     * is attached.
     */
    internal var eventSink: EventChannel.EventSink? = null
    
    // Lazy injection of PermissionManager
    internal val permissionManager: PermissionManager by inject()
    
    // Lazy injection of ConnectionManager
    private val connectionManager: ConnectionManager by inject()
    
    /**
     * SupervisorJob keeps a failing handler coroutine from cancelling the scope or the other
     * in-flight calls, and Dispatchers.IO keeps handler work off the caller's thread.
     */
    internal val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun setupChannelHandlers() {
        // The handler only launches a coroutine and returns at once, so the reply to Flutter comes
        // later, from inside that coroutine, through the captured result.
        methodChannel?.setMethodCallHandler { call, result ->
            coroutineScope.launch {
                handleMethodCall(call, result)
            }
        }
        
        // Set up event channel to control the StreamHandler
        eventChannel?.setStreamHandler(this)
        
        logDebug("Platform Channel handlers configured")
    }
    
    /**
     * Handle method calls from Flutter
     */
    private suspend fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // The names "getInterface" and "getInterfaceInfo" both reach the same handler, and any
            // other unknown name falls through to notImplemented.
            when (call.method) {
                "initializeBackend" -> handleInitializeBackendFromFlutter(this, result)
                "login" -> handleLogin(call.arguments, result)
                "connect" -> handleConnect(this, call.arguments, result)
                "disconnect" -> handleDisconnect(this, result)
                "getStatus" -> handleGetStatus(this, result)
                "getInterface" -> handleGetInterfaceInfo(this, result)
                "getInterfaceInfo" -> handleGetInterfaceInfo(this, result)
                "health" -> handleHealthCheck(this, result)
                "reloadServerList" -> handleReloadServerList(call.arguments, result)
                "reloadIpFilter" -> handleReloadIpFilter(call.arguments, result)
                "reloadKeepalive" -> handleReloadKeepalive(call.arguments, result)
                "clearKeepalive" -> handleClearKeepalive(call.arguments, result)
                "forceResetConnectionState" -> handleForceResetConnectionState(this, call.arguments, result)
                "pingServers" -> handlePingServers(result)
                "pingServer" -> handlePingServer(call.arguments, result)
                "getServers" -> handleGetServers(result)
                "exportLogs" -> handleExportLogs(call.arguments, result)
                "getLogDirectory" -> handleGetLogDirectory(result)
                "checkVPNPermission" -> handleCheckVPNPermission(result)
                "requestVPNPermission" -> handleRequestVPNPermission(result)
                "setServerProviderUrl" -> handleSetServerProviderUrl(call.arguments, result)
                "getRoutingSettings" -> handleGetRoutingSettings(result)
                "setRoutingSettings" -> handleSetRoutingSettings(call.arguments, result)
                "requestBatteryOptimization" -> handleRequestBatteryOptimization(result)
                "checkBatteryOptimization" -> handleCheckBatteryOptimization(result)
                else -> {
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            // An exception thrown by any handler above is logged together with the method name and
            // is returned to Flutter as METHOD_CALL_FAILED with null details.
            logError("Method call failed", mapOf("method" to call.method), e)
            result.error("METHOD_CALL_FAILED", "Failed to handle method call: ${e.message}", null)
        }
    }
    
    // Stream handling for real-time events
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        logInfo("Flutter event stream connected")
        
        // Set event sink to VPNStateEventSender
        try {
            // A failure here is only logged: the local eventSink keeps the new sink, but VPN state
            // events from the sender may then not reach Flutter.
            connectionManager.getVPNStateEventSender().setEventSink(events)
            logInfo("VPNStateEventSender event sink configured")
        } catch (e: Exception) {
            logError("Failed to configure VPNStateEventSender event sink", e)
        }
    }
    
    override fun onCancel(arguments: Any?) {
        eventSink = null
        
        // Clear event sink from VPNStateEventSender
        try {
            // This mirrors onListen: the sender's sink is cleared so it no longer holds the
            // cancelled stream, and a failure is logged rather than thrown.
            connectionManager.getVPNStateEventSender().setEventSink(null)
            logInfo("VPNStateEventSender event sink cleared")
        } catch (e: Exception) {
            logError("Failed to clear VPNStateEventSender event sink", e)
        }
        
        logInfo("Flutter event stream disconnected")
    }
    
    /**
     * Returns true when the service is already initialized or initialize succeeds, and false on a
     * failed Result or on any thrown exception. The inner return false leaves the function
     * directly, so the success log is skipped.
     */
    suspend fun handleInitializeBackend(): Boolean { return try {
        // Initialize VPN service if not already initialized
        if (!vpnServiceInterface.isInitialized) {
            val result = vpnServiceInterface.initialize()
            if (result.isFailure) {
                logError("VPN service initialization failed", result.exceptionOrNull())
                return false
            }
        }
        
        logInfo("Backend initialization completed successfully")
        true
    } catch (e: Exception) {
        logError("Backend initialization failed", e)
        false
    } }
    
    /**
     * A null versionName and a failed package lookup both produce "unknown", so callers never
     * receive null.
     */
    internal fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }
    
    /**
     * Check battery optimization status and send the result via EventChannel
     */
    fun checkBatteryOptimizationStatus() {
        // Emits "battery_optimization_result" with the ignored flag, a status of "ignored" or
        // "optimized", and a message chosen by the same flag. Errors are logged, not rethrown.
        try {
            val isIgnored = permissionManager.isBatteryOptimizationIgnored()
            val status = if (isIgnored) "ignored" else "optimized"
            val message = if (isIgnored) "应用已加入电池优化白名单" else "应用仍在电池优化列表中"
            
            val eventData = mapOf(
                "ignored" to isIgnored,
                "status" to status,
                "message" to message
            )
            
            sendEvent("battery_optimization_result", eventData)
            logInfo("Battery optimization status event sent", mapOf("ignored" to isIgnored))
        } catch (e: Exception) {
            logError("Failed to check battery optimization status", e)
        }
    }
    
    /** Keepalive events (posture_config_updated, device_binding_revoke) go out like the others. */
    override fun sendEvent(eventName: String, payload: Map<String, Any?>) = sendEvent(eventName, payload as Any)

    /**
     * Forward an activity result to the PermissionManager
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int) {
        // The request and result codes are passed through unchanged; VPN_PERMISSION_REQUEST_CODE
        // in the companion is the code defined for the VPN permission flow.
        try {
            permissionManager.handleActivityResult(requestCode, resultCode)
            logDebug(
                "Activity result forwarded to PermissionManager",
                mapOf("requestCode" to requestCode, "resultCode" to resultCode)
            )
        } catch (e: Exception) {
            logError("Error handling activity result", e)
        }
    }
    
    /**
     * Map server list error types to user-friendly error responses
     */
    internal fun mapServerListError(error: Throwable?): Pair<String, String> {
        // A null error or a null message is treated as "Unknown error", which matches no branch
        // below and so lands in the final fallback.
        val message = error?.message ?: "Unknown error"
        
        // Checks are case-sensitive substring tests, and the first match wins. For example, "HTTP
        // 503 timeout" hits the "timeout" branch and reports 408, never 503. "Server error 502"
        // reports "Server returned status code 502". Digits can also match inside other numbers,
        // so "port 4040" counts as a 404.
        return when {
            message.contains("404") || message.contains("Not Found") -> 
                "SERVER_LIST_NOT_FOUND" to "Unable to retrieve server list (please check client domain)"
            message.contains("408") || message.contains("timeout") -> 
                "HTTP_ERROR" to "Server returned status code 408"
            message.contains("500") || message.contains("502") || message.contains("503") -> 
                "HTTP_ERROR" to "Server returned status code ${extractStatusCode(message)}"
            message.contains("parse") || message.contains("JSON") || message.contains("format") -> 
                "INVALID_ARGUMENTS" to "Invalid server list format: $message"
            message.contains("network") || message.contains("connection") || message.contains("unreachable") -> 
                "HTTP_ERROR" to "Network error during server list fetch: $message"
            else -> 
                "HTTP_ERROR" to "Server list fetch failed: $message"
        }
    }
    
    /**
     * Extract the first three-digit number from the message, or "unknown"
     */
    private fun extractStatusCode(message: String): String {
        // Finds the first run of three digits anywhere in the text, even inside a longer number:
        // "status 502 Bad Gateway" gives "502", while "error 12345" gives "123".
        val pattern = java.util.regex.Pattern.compile("(\\d{3})")
        val matcher = pattern.matcher(message)
        // find(0) resets the matcher and searches from the start of the message, and group()
        // returns the whole match.
        return if (matcher.find(0)) matcher.group() else "unknown"
    }
    
    
    /**
     * Clean up resources when service is destroyed
     */
    fun cleanup() {
        try {
            // Cancelling the scope stops any method handlers still in flight; the scope is a val
            // and is not rebuilt here.
            coroutineScope.cancel()
            eventSink = null
            // Handlers are detached from the channels before the references are dropped, so the
            // messenger stops routing calls and stream events to this instance.
            methodChannel?.setMethodCallHandler(null)
            eventChannel?.setStreamHandler(null)
            methodChannel = null
            eventChannel = null
            logInfo("PlatformChannelHandler cleanup completed")
        } catch (e: Exception) {
            logError("Error during PlatformChannelHandler cleanup", e)
        }
    }
    
    /**
     * Configure Flutter communication channels at runtime.
     * This method is called after Flutter has been initialized.
     */
    fun configureFlutter(messenger: BinaryMessenger) {
        try {
            // Calling this again builds fresh channels and registers the handlers on them; the
            // names must equal the ones the Dart side uses, because Flutter pairs channels by
            // name.
            methodChannel = MethodChannel(messenger, METHOD_CHANNEL_NAME)
            eventChannel = EventChannel(messenger, EVENT_CHANNEL_NAME)
            setupChannelHandlers()
            logInfo("Flutter channels configured at runtime")
        } catch (e: Exception) {
            logError("Failed to configure Flutter channels", e)
        }
    }

    companion object {
        /**
         * Request code for VPN permission result handling
         */
        const val VPN_PERMISSION_REQUEST_CODE = 1001
        /**
         * These two names are shared with the Flutter side and must stay in sync with it.
         */
        const val METHOD_CHANNEL_NAME = "mobile_client/methods"
        const val EVENT_CHANNEL_NAME = "mobile_client/events"

    }
}
