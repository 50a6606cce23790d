/*
 * Bridges Flutter to the native VPN layer over one method channel and one event channel.
 * setupChannels must run first. It registers a handler that moves each incoming call onto an IO
 * coroutine and dispatches it by method name in handleMethodCall. The reply goes back through a
 * wrapper that posts to the main looper. The event channel uses this object as its stream handler,
 * so onListen and onCancel attach and detach the Flutter sink on the injected SdwanClient's event
 * sink. classifyError uses no instance state and maps a failure's message to a code and a readable
 * text.
 */
package app.login

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.network2.BatteryOptimizationHelper
import app.plugin.PluginHost
import app.tunnel.SdwanClient
import app.vpn2.VpnManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import routing.Logger2
import routing.RoutingConfigManager

/**
 * Holds the channels and the current Flutter sink as mutable state; vpnServiceInterface must be a
 * VpnManager for initializeVpnBackend to return true, because it is cast there.
 */
class VpnMethodChannelHandler(
    private val vpnServiceInterface: PluginHost,
    private val context: Context,
    private val routingConfigurationManager: RoutingConfigManager
) : EventChannel.StreamHandler, KoinComponent {

    companion object {
        /**
         * 错误分类函数
         * @param error 原始错误异常
         * @return 错误码和用户友好信息对
         */
        fun classifyError(error: Throwable?): Pair<String, String> {
            // A null error, or one with no message, is classified by the text "Unknown error",
            // which matches no keyword and ends in the else branch: HTTP_ERROR with "Server list
            // fetch failed: Unknown error".
            val errorMessage = error?.message ?: "Unknown error"

            // Branches are tried top to bottom and the first match wins, so a message containing
            // both "404" and "timeout" yields SERVER_LIST_NOT_FOUND. All checks are
            // case-sensitive, so "Timeout" or "Network" do not match the lowercase keywords.
            return when {
                errorMessage.contains("404") || errorMessage.contains("Not Found") -> {
                    Pair("SERVER_LIST_NOT_FOUND", "Unable to retrieve server list (please check client domain)")
                }
                // A message with "timeout" but no "408" still reports status code 408, because
                // this text is fixed.
                errorMessage.contains("408") || errorMessage.contains("timeout") -> {
                    Pair("HTTP_ERROR", "Server returned status code 408")
                }
                errorMessage.contains("500") || errorMessage.contains("502") || errorMessage.contains("503") -> {
                    // The status code is the first run of three digits in the message; for "HTTP
                    // 503 Service Unavailable" this is "503", giving "Server returned status code
                    // 503".
                    val statusCode = Pattern.compile("(\\d{3})").matcher(errorMessage)
                        .takeIf { it.find() }?.group() ?: "unknown"
                    Pair("HTTP_ERROR", "Server returned status code $statusCode")
                }
                // Reached only when no status keyword above matched; the raw message is appended
                // to the user text.
                errorMessage.contains("parse") || errorMessage.contains("JSON") || errorMessage.contains("format") -> {
                    Pair("INVALID_ARGUMENTS", "Invalid server list format: $errorMessage")
                }
                errorMessage.contains("network") || errorMessage.contains("connection") || errorMessage.contains("unreachable") -> {
                    Pair("HTTP_ERROR", "Network error during server list fetch: $errorMessage")
                }
                else -> {
                    // Every failure not matched above is reported as HTTP_ERROR, with the raw
                    // message appended.
                    Pair("HTTP_ERROR", "Server list fetch failed: $errorMessage")
                }
            }
        }
    }

    /**
     * Null until setupChannels runs; an exception there can leave them partly or wholly unset, and
     * that is only logged.
     */
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * The sink received in onListen, kept so that onCancel can detach that same instance.
     */
    private var eventSink: EventChannel.EventSink? = null

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Resolved lazily through Koin on first access, so a missing definition fails at that point
     * rather than at construction.
     */
    val backend: BatteryOptimizationHelper by inject()
    /**
     * Used only for its event sink, which onListen attaches to and onCancel detaches from; like
     * backend, it is resolved by Koin on first access.
     */
    private val eventSender: SdwanClient by inject()

    /**
     * 安全地设置Flutter通道
     */
    fun setupChannels(messenger: BinaryMessenger) {
        try {
            // 创建MethodChannel
            this.methodChannel = MethodChannel(messenger, "mobile_client/methods")
            // These channel names must match the ones used on the Dart side, or calls and events
            // never arrive.
            this.eventChannel = EventChannel(messenger, "mobile_client/events")

            // 设置MethodChannel处理器
            this.methodChannel?.setMethodCallHandler { call, result ->
                scope.launch {
                    // Flutter invokes this handler on the platform thread. Launching on the IO
                    // scope keeps the work off that thread, and the wrapped result moves the reply
                    // back, because Flutter replies must be sent on the platform thread. With
                    // SupervisorJob, one failed call does not cancel other running calls.
                    handleMethodCall(call, mainThreadResult(result))
                }
            }

            // 设置EventChannel处理器
            this.eventChannel?.setStreamHandler(this@VpnMethodChannelHandler)

            Logger2.debug(this, "Platform Channel handlers configured")

            Logger2.info(this, "Flutter channels configured at runtime")
        } catch (e: Exception) {
            // The caller gets no signal of failure, so the channels may be left without a method
            // or stream handler.
            Logger2.error(this, "Failed to configure Flutter channels", e)
        }
    }

    /**
     * Wraps a reply so that it is always delivered on the platform thread.
     */
    private fun mainThreadResult(result: MethodChannel.Result): MethodChannel.Result {
        // A new Handler is made for each call and bound to the main looper; posting keeps replies
        // in the order the wrapper receives them.
        val handler = Handler(Looper.getMainLooper())
        return object : MethodChannel.Result {
            override fun success(value: Any?) {
                // Returns at once; Flutter gets the reply later, when the main thread runs the
                // posted task.
                handler.post { result.success(value) }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                handler.post { result.error(errorCode, errorMessage, errorDetails) }
            }

            override fun notImplemented() {
                handler.post { result.notImplemented() }
            }
        }
    }

    /**
     * 处理Flutter方法调用
     */
    private suspend fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Catches exceptions from any dispatched handler, so Flutter still gets a reply and the
        // call does not stay pending.
        try {
            // Each branch passes this handler as the call parameter and, where used, the raw
            // call.arguments; nothing is checked here. "getInterface" and "getInterfaceInfo" route
            // to the same function.
            when (call.method) {
                // 🌐 Backend初始化 - 现代化方法
                "initializeBackend" -> initializeBackend(call = this@VpnMethodChannelHandler, result = result)

                // 🔐 认证和连接管理
                "login" -> login(call = this@VpnMethodChannelHandler, arguments = call.arguments, result = result)
                "connect" -> connect(call = this@VpnMethodChannelHandler, arguments = call.arguments, result = result)
                "connectSR" -> ChannelHandlers.connectSrGroup(
                    call = this@VpnMethodChannelHandler,
                    arguments = call.arguments,
                    result = result
                )
                "disconnect" -> disconnect(call = this@VpnMethodChannelHandler, result = result)
                "forceResetConnectionState" -> forceResetConnection(call = this@VpnMethodChannelHandler, call.arguments, result = result)

                // 📋 服务器信息
                "getServers" -> ChannelHandlers.queryServerList(call = this@VpnMethodChannelHandler, result = result)
                "reloadServerList" -> ChannelHandlers.reloadServerList(
                    call = this@VpnMethodChannelHandler,
                    call.arguments,
                    result = result
                )
                "getStatus" -> queryStatus(call = this@VpnMethodChannelHandler, result = result)
                "getInterface" -> queryInterfaceInfo(call = this@VpnMethodChannelHandler, result = result)
                "getInterfaceInfo" -> queryInterfaceInfo(call = this@VpnMethodChannelHandler, result = result)
                "getSRGroups" -> ChannelHandlers.querySrGroups(call = this@VpnMethodChannelHandler, result = result)

                // 保活配置管理
                "reloadKeepalive" -> ChannelHandlers.reloadKeepalive(call = this@VpnMethodChannelHandler, call.arguments, result = result)
                "clearKeepalive" -> ChannelHandlers.clearKeepalive(call = this@VpnMethodChannelHandler, call.arguments, result = result)

                // 🏥 健康检查
                "health" -> checkHealth(call = this@VpnMethodChannelHandler, result = result)

                // 🏓 服务器Ping测试
                "pingServer" -> ChannelHandlers.pingServer(
                    call = this@VpnMethodChannelHandler,
                    arguments = call.arguments,
                    result = result
                )
                "pingServers" -> ChannelHandlers.pingServers(call = this@VpnMethodChannelHandler, result = result)

                // 🔐 VPN权限管理
                "requestVPNPermission" -> VpnChannelHandlers.requestVpnPermission(call = this@VpnMethodChannelHandler, result = result)
                "checkVPNPermission" -> VpnChannelHandlers.checkVpnPermission(call = this@VpnMethodChannelHandler, result = result)

                // 🔋 电池优化管理
                "requestBatteryOptimization" -> VpnChannelHandlers.requestBatteryOptimizationExemption(call = this@VpnMethodChannelHandler, result = result)
                "checkBatteryOptimization" -> VpnChannelHandlers.checkBatteryOptimization(call = this@VpnMethodChannelHandler, result = result)

                // 📁 日志文件管理
                "getLogDirectory" -> VpnChannelHandlers.getLogDirectoryInfo(call = this@VpnMethodChannelHandler, result = result)
                "exportLogs" -> VpnChannelHandlers.exportLogs(call = this@VpnMethodChannelHandler, arguments = call.arguments, result = result)

                // 🚏 路由设置
                "getRoutingSettings" -> VpnChannelHandlers.getRoutingSettings(call = this@VpnMethodChannelHandler, result = result)
                "setRoutingSettings" -> VpnChannelHandlers.setRoutingSettings(
                    call = this@VpnMethodChannelHandler,
                    call.arguments,
                    result = result
                )

                // 👾 服务器提供商管理
                "setServerProviderUrl" -> ChannelHandlers.setServerProviderUrl(
                    call = this@VpnMethodChannelHandler,
                    call.arguments,
                    result = result
                )
                "reloadIpFilter" -> ChannelHandlers.reloadIpFilter(
                    call = this@VpnMethodChannelHandler,
                    call.arguments,
                    result = result
                )
                "reloadDomainFilter" -> ChannelHandlers.reloadDomainFilter(
                    call = this@VpnMethodChannelHandler,
                    call.arguments,
                    result = result
                )

                else -> {
                    // Method names not listed above reply notImplemented, which the Dart side
                    // receives as a MissingPluginException.
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            Logger2.error("Method call failed", mapOf("method" to call.method), e)
            // Sends the code METHOD_CALL_FAILED with the exception message and no details.
            result.error("METHOD_CALL_FAILED", "Failed to handle method call: ${e.message}", null)
        }
    }

    /**
     * 现代化的Backend初始化方法
     */
    suspend fun initializeVpnBackend(): Boolean {
        // Returns true when the VPN was already initialized or fetchDisconnectState succeeded, and
        // false otherwise; any Exception is turned into false.
        return try {
            // If vpnServiceInterface is some other PluginHost, this cast throws
            // ClassCastException, which the catch below turns into false.
            val vpnManager = vpnServiceInterface as VpnManager
            if (!vpnManager.isVpnInitialized()) {
                // fold is inline, so the return in onFailure exits initializeVpnBackend itself
                // with false and skips the success log.
                vpnManager.fetchDisconnectState().fold(
                    onSuccess = { },
                    onFailure = {
                        Logger2.error(this, "VPN service initialization failed", it)
                        return false
                    }
                )
            }

            Logger2.info(this, "Backend initialization completed successfully")
            true
        } catch (e: Exception) {
            Logger2.error(this, "Backend initialization failed", e)
            false
        }
    }

    /**
     * EventChannel流处理器实现
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // The sink is stored before attaching, so onCancel can still reach it even if attaching
        // below fails.
        this.eventSink = events
        Logger2.info(this, "Flutter event stream connected")

        // 设置VPNStateEventSender的eventSink
        try {
            // A failure here is only logged, and the sink stays stored locally even though the
            // attach did not complete.
            eventSender.getEventSink().attach(events)
            Logger2.info(this, "VPNStateEventSender event sink configured")
        } catch (e: Exception) {
            Logger2.error(this, "Failed to configure VPNStateEventSender event sink", e)
        }
    }

    override fun onCancel(arguments: Any?) {
        // Reads the field and then clears it, so a repeated onCancel, or one with no prior
        // onListen, finds null and detaches nothing.
        val currentEventSink = eventSink
        eventSink = null

        // 清除VPNStateEventSender的eventSink
        if (currentEventSink != null) {
            // Detach errors are logged and swallowed; the field is already null in either case.
            try {
                eventSender.getEventSink().detach(currentEventSink)
                Logger2.info(this, "VPNStateEventSender event sink cleared")
            } catch (e: Exception) {
                Logger2.error(this, "Failed to clear VPNStateEventSender event sink", e)
            }
        }

        Logger2.info(this, "Flutter event stream disconnected")
    }
}
