/*
 * Coordinates one VPN session from connect to teardown. connect takes operationMutex without
 * waiting and runs ConnectionManagerConnectBlock on the IO dispatcher under a 25 s limit; any
 * failure ends in an Error state through handleConnectionFailure. While the session is up, two
 * coroutines on dataFlowScope move packets TUN→UDP and UDP→TUN, a HeartbeatManager is built on the
 * same UDPConnection, and a loop turns byte counters into speeds sent to Flutter every 2 s. Every
 * state change goes through updateVPNState, which drops repeats and rejected transitions and
 * persists the rest. Heartbeat timeouts and network changes ask the UI to reconnect, and fall back
 * to disconnect, wait and connect only when sending that request throws.
 */
package com.pelvafen.client.connection

import android.content.Context
import android.net.Network
import android.os.ParcelFileDescriptor
import com.pelvafen.client.MainActivity
import com.pelvafen.client.connection.flutter.VPNStateEventSender
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.connection.state.VPNStateManager
import com.pelvafen.client.domain.interfaces.ServerlistDnsConfigProvider
import com.pelvafen.client.infrastructure.RoutingConfigurationManager
import com.pelvafen.client.infrastructure.error.ErrorHandler
import com.pelvafen.client.infrastructure.error.TimeoutManager
import com.pelvafen.client.infrastructure.error.VPNErrorCode
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.infrastructure.error.VPNServiceError.ConnectionFailed
import com.pelvafen.client.infrastructure.error.VPNServiceError.NetworkUnavailable
import com.pelvafen.client.infrastructure.error.VPNServiceError.ReconnectionFailed
import com.pelvafen.client.infrastructure.error.VPNServiceError.TimeoutError
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.network.NetworkUtils
import com.pelvafen.client.network.UDPConnection
import com.pelvafen.client.platform.NetworkMonitor
import com.pelvafen.client.platform.NetworkMonitorDelegate
import com.pelvafen.client.platform.VPNInterfaceManager
import com.pelvafen.client.presentation.flutter.sendTrafficStatisticsEvent
import com.pelvafen.client.protocol.FragmentQueue
import com.pelvafen.client.protocol.HeartbeatManager
import com.pelvafen.client.protocol.HeartbeatTimeoutCallback
import com.pelvafen.client.protocol.SDWANProtocol
import com.pelvafen.client.protocol.models.EncryptionMethod
import com.pelvafen.client.protocol.models.PacketHeader
import com.pelvafen.client.protocol.models.PacketType
import com.pelvafen.client.protocol.models.SDWANPacket
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.core.component.KoinComponent

/**
 * High-level VPN connection coordinator
 */
class ConnectionManager(
    internal val context: Context,
    internal val serverManager: ServerManager,
    internal val serviceScope: CoroutineScope,
    internal val routingConfigurationManager: RoutingConfigurationManager,
    internal val errorHandler: ErrorHandler,
    private val vpnStateManager: VPNStateManager, // Persistence layer support
) : NetworkMonitorDelegate, HeartbeatTimeoutCallback, KoinComponent {

    // 获取ServerlistDnsConfigProvider实例（从Koin依赖注入）
    internal val dnsConfigProvider: ServerlistDnsConfigProvider by lazy(ServerlistDnsConfigProviderInjector(this, null, null))

    /**
     * Report error from external components
     */
    fun reportError(error: VPNServiceError, context: ServerInfo? = null) {
        // When the caller passes no server, the error is tagged with whatever server the current
        // state reports as connected, which may itself be null.
        val errorContext = context ?: state.value.getConnectedServer()
        updateVPNState(VPNState.Error(error, errorContext))
    }

    /**
     * Holds shared constants and the DNS helpers; the helpers take the provider and both loggers
     * as parameters, so they run without a ConnectionManager instance.
     */
    companion object {
        private const val TAG = "ConnectionManager"
        private const val CONNECTION_TIMEOUT = 25000L // 25 seconds
        private const val AUTHENTICATION_TIMEOUT = 15000L // 15 seconds

        // Reconnection management
        private const val MAX_RETRY_ATTEMPTS = 3
        private const val RETRY_DELAY_BASE = 2000L // 2 seconds

        // Network transport types constants
        private const val TRANSPORT_UNKNOWN = 0
        private const val TRANSPORT_WIFI = 1
        private const val TRANSPORT_CELLULAR = 0

        /**
         * Resolve DNS servers based on configuration
         *
         * @param defaultDns Server DNS from OPENACK (may be null)
         * @param provider ServerlistDnsConfigProvider instance
         * @param logWarn Warning logging function (injectable for testing)
         * @param logInfo Logging function (injectable for testing)
         * @return List of DNS servers to use
         */
        internal fun resolveDnsServers(
            defaultDns: String?,
            provider: ServerlistDnsConfigProvider,
            logWarn: (String, Map<String, Any>) -> Unit = { _, _ -> },
            logInfo: (String, Map<String, Any>) -> Unit = { _, _ -> },
        ): List<String> {
            // The provider's mode picks one of three branches. "custom" prefers the serverlist's
            // own IPv4 entries, "disable" yields no DNS, and any other value, including null,
            // prefers the OPENACK server. Example: "custom" with one valid and one malformed entry
            // keeps the valid one, logs counts 2 and 1, and returns a one-item list. With only
            // malformed entries and a usable OPENACK value, it returns the OPENACK value alone.
            return when (provider.getServerlistDnsMode()) {
                "custom" -> {
                    val customDns = provider.getServerlistDnsServers()
                    // Keep only valid IPv4 entries
                    val validDns = customDns.filter { dns ->
                        NetworkUtils.isValidIPv4(dns)
                    }

                    if (validDns.isNotEmpty()) {
                        // A warning is logged only when some, but not all, entries were dropped;
                        // the all-invalid case is left to the branches below.
                        if (validDns.size < customDns.size) {
                            logWarn("Serverlist DNS custom mode: filtered out invalid IPs", mapOf(
                                "original_count" to customDns.size,
                                "valid_count" to validDns.size,
                            ))
                        }
                        logInfo("Using serverlist DNS servers", mapOf("servers" to validDns.toString()))
                        validDns
                    } else if (defaultDns != null && defaultDns.isNotBlank() && defaultDns != "0.0.0.0") {
                        // Warns only when the custom list had entries that all failed validation;
                        // an empty custom list falls through to OPENACK without a warning.
                        if (customDns.isNotEmpty()) {
                            logWarn("Serverlist DNS custom mode: no valid IPv4 servers, falling through to OPENACK", mapOf(
                                "servers" to customDns.toString(),
                            ))
                        }
                        listOf(defaultDns)
                    } else {
                        // Neither custom nor OPENACK DNS is usable, so the service-type fallback
                        // decides; the reason string only tags its log entry.
                        resolveDnsServersControllerOrEmpty(provider, logWarn, defaultDns, logInfo, "custom_all_invalid_no_openack")
                    }
                }
                "disable" -> {
                    logInfo("DNS disabled by serverlist configuration", emptyMap())
                    // Returns an empty list even when OPENACK supplied a usable DNS server, so
                    // "disable" always overrides the server.
                    emptyList()
                }
                else -> {
                    if (defaultDns != null && defaultDns.isNotBlank() && defaultDns != "0.0.0.0") {
                        listOf(defaultDns)
                    } else {
                        resolveDnsServersControllerOrEmpty(provider, logWarn, defaultDns, logInfo, "auto_or_null_no_openack")
                    }
                }
            }
        }

        // Falls back to default DNS servers only for controller sources (or an unknown source)
        private fun resolveDnsServersControllerOrEmpty(
            dnsConfigProvider: ServerlistDnsConfigProvider,
            logWarn: (String, Map<String, Any>) -> Unit,
            defaultDns: String?,
            logInfo: (String, Map<String, Any>) -> Unit,
            reason: String,
        ): List<String> {
            val serviceType = dnsConfigProvider.getCurrentServiceType()
            // A null or empty service type is treated the same as "controller". Only a known,
            // non-controller source skips the fallback and gets an empty list, which means the
            // tunnel is configured without DNS servers.
            if (serviceType != null && serviceType.isNotEmpty() && serviceType != "controller") {
                logInfo("Skipping DNS fallback for non-controller source", mapOf(
                    "reason" to reason,
                    "service_type" to serviceType,
                    "raw_dns" to (defaultDns ?: "null"),
                ))
                return emptyList()
            }

            logWarn("Invalid DNS from OPENACK, using default DNS servers", mapOf(
                "reason" to reason,
                "service_type" to (serviceType ?: "null"),
                "raw_dns" to (defaultDns ?: "null"),
                "default_dns1" to "1.1.1.1",
                "default_dns2" to "114.114.114.114",
            ))
            // The fixed two-server list for controller or unknown sources; the same literals
            // appear in the log just above, so change both together.
            return listOf("1.1.1.1", "114.114.114.114")
        }
    }

    // ============== Connection state ==============
    internal val _state = MutableStateFlow<VPNState>(VPNState.Disconnected)
    /**
     * Read-only view returned by getState() and handed to VPNStateEventSender; writes go through
     * _state, normally via updateVPNState.
     */
    private val state: StateFlow<VPNState> = _state.asStateFlow()

    /**
     * Built on first use from the same state flow, so the first reconnect event or
     * getVPNStateEventSender call creates it.
     */
    private val vpnStateEventSender: VPNStateEventSender by lazy {
        VPNStateEventSender(state, serviceScope)
    }

    /**
     * Runs after _state is initialised to Disconnected, so declaration order matters. The restored
     * value is written directly to _state, without updateVPNState's transition check and without
     * persisting it again.
     */
    init {
        // Restore persisted state on startup to maintain consistency
        val persistedState = vpnStateManager.restoreStateFromPersistence()
        if (persistedState != VPNState.Disconnected) {
            _state.value = persistedState
        }
    }

    @Volatile
    private var currentUsername: String? = null

    @Volatile
    private var currentPassword: String? = null

    /**
     * Server of the live session. handleConnectionFailure and forceResetConnectionState clear it,
     * and the reconnection paths read it; with null, handleNetworkChange does nothing and
     * performInternalReconnection fails.
     */
    @Volatile
    internal var currentServer: ServerInfo? = null

    // Physical interface recorded when the connection was established
    @Volatile
    internal var connectionPhysicalInterface: String? = null

    /**
     * Paired with connectionPhysicalInterface. Both hold "unknown" after a failed recording and
     * null after failure handling or a force reset.
     */
    @Volatile
    internal var connectionPhysicalIP: String? = null

    /**
     * Set through setVPNInterfaceManager; cleanupTunnelResources closes its interface when one is
     * present.
     */
    @Volatile
    internal var vpnInterfaceManager: VPNInterfaceManager? = null

    /**
     * TUN descriptor of the session. stopIntegratedDataFlow closes it to unblock the reader, and
     * cleanupTunnelResources closes it and clears the reference.
     */
    @Volatile
    internal var currentTunInterface: ParcelFileDescriptor? = null

    /**
     * Connection used by the data flow and passed to startHeartbeat. Failure handling, force
     * reset, the auto-reconnection fallback and stopIntegratedDataFlow all close it and set it to
     * null.
     */
    @Volatile
    internal var udpConnection: UDPConnection? = null

    /**
     * Session source for createDataPacket and startHeartbeat; createDataPacket throws
     * IllegalStateException while it is null or not connected, and startHeartbeat then starts no
     * heartbeat.
     */
    @Volatile
    internal var protocolHandler: SDWANProtocol? = null

    /**
     * Replaced on each startHeartbeat and cleaned up and nulled by stopHeartbeat; its smoothed
     * latency feeds the traffic events.
     */
    @Volatile
    internal var heartbeatManager: HeartbeatManager? = null

    // ============== Integrated Data Flow Infrastructure ==============

    internal var tunReaderJob: Job? = null

    /**
     * Both reader jobs are launched by startIntegratedDataFlow, then cancelled, joined for up to
     * 200 ms and nulled by stopIntegratedDataFlow.
     */
    internal var udpReaderJob: Job? = null

    /**
     * The SupervisorJob keeps a failing reader or the traffic loop from cancelling its siblings.
     * The scope is independent of serviceScope, so its jobs end only when they are cancelled or
     * finish on their own.
     */
    private val dataFlowScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Set when a data flow starts; cleared when it stops, when a restart replaces it, and on a
     * fatal TUN I/O error.
     */
    internal val isDataFlowActive = AtomicBoolean(false)

    /**
     * One-shot latch, so a fatal TUN error is reported once per data flow; startIntegratedDataFlow
     * sets it back to false.
     */
    internal val tunFatalIoHandled = AtomicBoolean(false)

    // ============== 流量统计和速率计算 ==============
    internal val tunBytesRead = AtomicLong(0)          // 用户实际上传字节数（发送出去）

    /**
     * Both byte counters are zeroed by stopTrafficMonitoring, so the totals sent to Flutter cover
     * only the current monitoring period.
     */
    internal val tunBytesWritten = AtomicLong(0)       // 用户实际下载字节数（接收到的）

    /**
     * Zeroed together with the byte counters and reported in the stop log of the data flow.
     */
    internal val packetsProcessed = AtomicLong(0)      // 处理包计数

    /**
     * Counter value at the last speed sample; the next sample subtracts it to get the bytes moved
     * since then.
     */
    private val previousUploadBytes = AtomicLong(0)    // 上次上传字节数

    private val previousDownloadBytes = AtomicLong(0)  // 上次下载字节数

    /**
     * Latest computed speeds; updateTrafficStatistics replaces them on each sample and
     * stopTrafficMonitoring sets them to 0.
     */
    private val currentUploadSpeed = AtomicLong(0)     // 当前上传速率(bytes/s)

    private val currentDownloadSpeed = AtomicLong(0)   // 当前下载速率(bytes/s)

    /**
     * Time of the last speed sample; the time elapsed since it is the divisor for both speeds.
     */
    private var lastTrafficUpdateTime = System.currentTimeMillis()

    internal var trafficMonitoringJob: Job? = null

    /**
     * Sampling period of the monitoring loop, which also sets the 2 s cadence of the Flutter
     * events; after an error, the loop waits twice this, 4 s.
     */
    private val trafficUpdateInterval = 2000L

    // Operation lock to prevent concurrent operations - global mutex during connectivity switching
    internal val operationMutex = Mutex()

    // Physical network interface monitoring
    private val networkMonitor: NetworkMonitor by lazy {
        // Makes this manager the monitor's delegate as soon as the monitor is created. That
        // happens on the first start or stop of interface monitoring, which is when the callbacks
        // below can begin.
        NetworkMonitor(context).also { it.setDelegate(this) }
    }

    // Fragment reassembly queue
    internal val fragmentQueue = FragmentQueue()

    // Connection interruption recovery - active operation management
    @Volatile
    internal var activeOperationJob: Job? = null

    // Timeout manager for connection operations (lazy initialization)
    internal val timeoutManager: TimeoutManager by lazy {
        TimeoutManager()
    }

    /**
     * 处理VPN连接建立失败的统一逻辑
     */
    internal suspend fun handleConnectionFailure(
        error: VPNServiceError,
        server: ServerInfo? = null,
        shouldAllowRetry: Boolean = true,
    ) {
        // Stops the heartbeat, zeroes traffic statistics, closes the UDP connection and clears the
        // session server and recorded interface, then moves to Error carrying the given server.
        // shouldAllowRetry appears only in the log entries.
        logError("Handling connection failure with unified cleanup", mapOf(
            "error_type" to error.errorType,
            "error_message" to error.errorMessage,
            "current_state" to _state.value.flutterStatusString,
            "should_allow_retry" to shouldAllowRetry,
            "last_server" to (server?.id ?: "none"),
            "mutex_locked" to operationMutex.isLocked,
        ))

        // 1. Clean up all connection state
        stopHeartbeat()
        // stopTrafficMonitoring also zeroes every byte counter, so the session's transfer totals
        // are gone after this point.
        stopTrafficMonitoring()
        udpConnection?.close()
        udpConnection = null
        currentServer = null
        connectionPhysicalInterface = null
        connectionPhysicalIP = null

        // 2. Set to error state for user interface handling
        updateVPNState(VPNState.Error(error, server))

        // 3. Log the failure with complete information
        val finalState = _state.value
        // The state is read back because updateVPNState may block the move to Error; can_retry
        // therefore reflects the state actually reached.
        logInfo("Connection failure handled - set to error state", mapOf(
            "error_type" to error.errorType,
            "should_allow_retry" to shouldAllowRetry,
            "error_code" to error.errorCode.code,
            "final_state" to finalState.flutterStatusString,
            "can_retry" to !finalState.isOperationInProgress(),
        ))

        logInfo("Connection failure handling completed", mapOf(
            "final_state" to _state.value.flutterStatusString,
            "error_code" to error.errorCode.code,
            "can_retry" to !_state.value.isOperationInProgress(),
        ))
    }

    /**
     * 创建数据包
     */
    internal fun createDataPacket(data: ByteArray): SDWANPacket {
        // Copies the property to a local, so the check and the use below see the same handler even
        // if the field is replaced concurrently.
        val protocolHandler = this.protocolHandler
        // Throws instead of returning null, so callers get an IllegalStateException whenever no
        // connected session exists.
        if (protocolHandler == null || !protocolHandler.isConnected()) {
            logError("Protocol not connected, cannot create data packet")
            throw IllegalStateException("Protocol not connected")
        }

        try {
            // The pair's first item is the session id (UShort) and the second is the sequence
            // number (UInt), matching createUnencryptedDataPacket's parameters; both go into the
            // header unchanged.
            val sessionInfo = protocolHandler.getSessionInfo()
            val encryptionMethod = protocolHandler.getEncryptionMethod()

            // Create encrypted data packet if encryption is enabled
            return if (encryptionMethod != EncryptionMethod.NONE) {
                // Only the payload is encrypted; the header stays readable and carries the
                // encryption method next to the session values.
                val encryptedData = protocolHandler.getEncryptionService().encrypt(data)

                val header = PacketHeader(
                    PacketType.DATA_ENCRYPTED,
                    encryptionMethod,
                    sessionInfo.first,
                    sessionInfo.second,
                )

                SDWANPacket(header, encryptedData)
            } else {
                // Create regular data packet
                createUnencryptedDataPacket(data, sessionInfo.first, sessionInfo.second)
            }
        } catch (e: Exception) {
            // Logs and rethrows, so callers still see the original exception type, including
            // exceptions from encryption.
            logError("Failed to get session info for data packet", mapOf("error" to (e.message ?: "unknown")))
            throw e
        }
    }

    /**
     * 创建未加密的数据包
     */
    private fun createUnencryptedDataPacket(data: ByteArray, sessionId: UShort, sequenceNumber: UInt): SDWANPacket {
        // Same header layout as the encrypted case, but with type DATA and method NONE, and the
        // payload is passed through unchanged.
        val header = PacketHeader(
            PacketType.DATA,
            EncryptionMethod.NONE,
            sessionId,
            sequenceNumber,
        )
        return SDWANPacket(header, data)
    }

    /**
     * 解析服务器地址
     */
    private suspend fun resolveServerAddress(host: String): InetAddress = withContext(Dispatchers.IO) {
        // getByName can block on a DNS lookup, so it runs on the IO dispatcher; it throws
        // UnknownHostException for a name it cannot resolve.
        InetAddress.getByName(host)
    }

    /**
     * 强制重置连接状态 - 用于解决卡住的连接状态
     * 通过UI操作提供恢复机制，无需重启应用
     */
    suspend fun forceResetConnectionState(reason: String = "UI requested reset") {
        // Does not take operationMutex, so it can run while a connect holds the lock; cancelling
        // that connect lets connect's own finally block release the mutex.
        logWarn("Force resetting connection state", mapOf(
            "reason" to reason,
            "current_state" to _state.value.flutterStatusString,
            "mutex_locked" to operationMutex.isLocked,
        ))

        // 1. Cancel any active operations
        activeOperationJob?.let { job ->
            logInfo("Cancelling active operation job for force reset")
            // activeOperationJob is the coroutine that called connect. Cancelling it aborts the
            // connect in progress, and join waits until connect's finally block has cleared the
            // job and unlocked the mutex.
            job.cancel(CancellationException("Force reset: $reason"))
            // Any exception from join is swallowed, so the reset continues to the cleanup steps
            // below.
            try {
                job.join()
            } catch (e: Exception) {
            }
        }

        // 2. Stop all services
        stopHeartbeat()
        stopTrafficMonitoring()

        // 3. Clean up the tunnel and the UDP connection
        cleanupTunnelResources()
        udpConnection?.close()
        udpConnection = null

        // 4. Reset all state
        currentServer = null
        connectionPhysicalInterface = null
        connectionPhysicalIP = null

        // 5. Reset state
        if (_state.value is VPNState.Connected || _state.value is VPNState.Connecting) updateVPNState(VPNState.Disconnecting)
        // Connected and Connecting are first moved to Disconnecting before the move to
        // Disconnected. If VPNState rejects a move, updateVPNState only logs it and the state
        // stays where it was.
        updateVPNState(VPNState.Disconnected)

        logInfo("Connection state force reset completed", mapOf(
            "reason" to reason,
            "final_state" to _state.value.flutterStatusString,
            "mutex_locked" to operationMutex.isLocked,
        ))
    }

    /**
     * 应用IP黑白名单规则到VPN配置
     */
    internal fun applyIpFilterRules(vpnConfig: VPNInterfaceManager.ConfigBuilder) {
        // Any exception from the provider is logged and swallowed, so the interface is then
        // configured without filter rules rather than the connection failing.
        try {
            if (dnsConfigProvider.hasIpFilterRules()) {
                // The pair's first item is the inclusive list and the second the exclusive list.
                val (inclusiveRules, exclusiveRules) = dnsConfigProvider.getCurrentIpFilterRules()

                logInfo("Applying IP filter rules to VPN configuration", mapOf(
                    "inclusive_count" to inclusiveRules.size,
                    "exclusive_count" to exclusiveRules.size,
                ))

                // Both setters run whenever the provider reports rules, even when one of the two
                // lists is empty.
                vpnConfig.setIpFilterInclusiveRules(inclusiveRules)
                    .setIpFilterExclusiveRules(exclusiveRules)
            } else {
                logDebug("No IP filter rules available to apply")
            }
        } catch (e: Exception) {
            // IP规则获取失败不应该阻断VPN连接，只需要记录警告并继续
            logWarn("Failed to apply IP filter rules", mapOf("error" to (e.message ?: "unknown")), e)
        }
    }

    /**
     * 完整的隧道资源清理
     */
    internal suspend fun cleanupTunnelResources() {
        val startTime = System.currentTimeMillis()

        logInfo("Starting tunnel resources cleanup")

        // Steps run in order inside one try. An exception in one step skips the steps after it,
        // for example closing the VPN interface after a failed TUN close. The exception is only
        // logged.
        try {
            // 1. 停止集成的数据流
            stopIntegratedDataFlow()

            logInfo("Integrated data flow stopped")

            // 2. 关闭TUN接口
            currentTunInterface?.close()
            // Cleared here; stopIntegratedDataFlow closes the descriptor but leaves the field set.
            currentTunInterface = null

            logInfo("TUN interface closed")

            // 3. 关闭VPN接口管理器
            vpnInterfaceManager?.closeInterface()

            logInfo("VPN interface closed")

            val totalDuration = System.currentTimeMillis() - startTime
            logInfo("Tunnel resources cleaned up successfully",
                mapOf(
                    "total_duration_ms" to totalDuration,
                ))

        } catch (e: Exception) {
            val totalDuration = System.currentTimeMillis() - startTime
            logWarn("Error during tunnel cleanup", mapOf(
                "error" to (e.message ?: "unknown"),
                "total_duration_ms" to totalDuration,
            ))
            // 不重新抛出异常，因为这是清理操作
        }
    }

    /**
     * 记录当前物理接口信息用于监控对比
     */
    private fun recordCurrentPhysicalInterface() {
        try {
            // The helper returns a pair of interface name and IP, stored as returned. Only an
            // exception replaces both with "unknown".
            val (interfaceName, ip) = NetworkUtils.getPhysicalInterfaceInfo(context)
            connectionPhysicalInterface = interfaceName
            connectionPhysicalIP = ip

            logInfo("Physical interface recorded for monitoring",
                mapOf(
                    "interface" to (connectionPhysicalInterface ?: "unknown"),
                    "ip" to (connectionPhysicalIP ?: "unknown"),
                ))
        } catch (e: Exception) {
            logError("Failed to record physical interface", mapOf("error" to (e.message ?: "unknown")), e)
            // 记录失败不应阻断VPN服务启动
            connectionPhysicalInterface = "unknown"
            connectionPhysicalIP = "unknown"
        }
    }

    /**
     * 自动重连处理 - 协调所有组件进行安全的重连
     */
    private suspend fun handleAutoReconnection(server: ServerInfo, reason: String) {
        val startTime = System.currentTimeMillis()

        logInfo("Starting auto-reconnection", mapOf(
            "reason" to reason,
            "server_id" to server.id,
            "server_name" to server.getDisplayName(),
            "current_state" to _state.value.flutterStatusString,
            "is_connected" to _state.value.isConnected(),
            "mutex_locked" to operationMutex.isLocked,
            "start_time" to startTime,
        ))

        // Any failure below, including the connect error rethrown at the end, lands in the catch
        // and ends with an attempt to reach Disconnected, so ordinary exceptions do not escape
        // this function.
        try {
            // 1. 执行完整的disconnect流程来清理所有状态（如果已连接）
            if (_state.value.isConnected()) {
                val disconnectStartTime = System.currentTimeMillis()

                logInfo("Step 1: Performing complete disconnection before reconnection", mapOf(
                    "current_state" to _state.value.flutterStatusString,
                    "server_id" to server.id
                ))

                // disconnect returns a Result rather than throwing, so a failure is handled by the
                // manual cleanup branch below.
                val disconnectResult = disconnect(DisconnectReason.NetworkChange)
                val disconnectDuration = System.currentTimeMillis() - disconnectStartTime
                if (disconnectResult.isFailure) {
                    logWarn("Disconnect failed during auto-reconnection, forcing cleanup", mapOf(
                        "disconnect_duration_ms" to disconnectDuration,
                        "disconnect_error" to (disconnectResult.exceptionOrNull()?.message ?: "unknown")
                    ))

                    // 如果disconnect失败，至少手动清理关键状态
                    stopHeartbeat()
                    stopTrafficMonitoring()
                    udpConnection?.close()
                    udpConnection = null
                    currentServer = null
                    // Follows the same Connected → Disconnecting → Disconnected sequence as
                    // forceResetConnectionState.
                    if (_state.value is VPNState.Connected) updateVPNState(VPNState.Disconnecting)
                    updateVPNState(VPNState.Disconnected)
                } else {
                    logInfo("Disconnection completed successfully", mapOf(
                        "disconnect_duration_ms" to disconnectDuration,
                        "new_state" to _state.value.flutterStatusString
                    ))
                }
            } else {
                logInfo("Already disconnected, skipping disconnection step", mapOf(
                    "current_state" to _state.value.flutterStatusString
                ))
            }

            // 2. 等待一段时间确保所有资源都被释放
            val waitTime = 2000L
            logInfo("Step 2: Waiting before reconnection", mapOf(
                "wait_duration_ms" to waitTime,
                "current_state" to _state.value.flutterStatusString
            ))

            // A fixed 2 s pause between teardown and the new connect, so each auto-reconnection
            // takes at least 2 s plus the connect time.
            delay(waitTime)

            // 3. 重新建立连接
            val connectStartTime = System.currentTimeMillis()

            logInfo("Step 3: Starting reconnection to server", mapOf(
                "server_id" to server.id,
                "server_name" to server.getDisplayName(),
                "current_state" to _state.value.flutterStatusString
            ))

            // connect uses tryLock on operationMutex, so when another operation holds it this
            // returns a failure at once instead of waiting.
            val result = connect(server)

            val connectDuration = System.currentTimeMillis() - connectStartTime
            val totalDuration = System.currentTimeMillis() - startTime

            if (result.isSuccess) {
                logInfo("Auto-reconnection completed successfully", mapOf(
                    "server_id" to server.id,
                    "connect_duration_ms" to connectDuration,
                    "total_duration_ms" to totalDuration,
                    "final_state" to _state.value.flutterStatusString
                ))
            } else {
                val errorMessage = result.exceptionOrNull()
                logError("Reconnection connect failed", mapOf(
                    "server_id" to server.id,
                    "connect_duration_ms" to connectDuration,
                    "error_type" to (errorMessage?.javaClass?.simpleName ?: "unknown"),
                    "error_message" to (errorMessage?.message ?: "unknown")
                ), errorMessage)
                // Rethrows the connect error, or a generic one when the Result carries none, so
                // the shared catch below logs it and resets the state.
                throw errorMessage ?: Exception("Auto-reconnection failed")
            }

        } catch (e: Exception) {
            val totalDuration = System.currentTimeMillis() - startTime

            logError("Auto-reconnection failed", mapOf(
                "reason" to reason,
                "server_id" to server.id,
                "total_duration_ms" to totalDuration,
                "error_type" to e.javaClass.simpleName,
                "error_message" to (e.message ?: "unknown"),
                "current_state" to _state.value.flutterStatusString
            ), e)

            // 自动重连失败时，重置VPN状态为断开连接，避免状态机卡在错误状态
            logInfo("Resetting VPN state to disconnected after failed auto-reconnection", mapOf(
                "previous_state" to _state.value.flutterStatusString
            ))
            // A failed connect has usually left the state in Error already; this attempts the move
            // to Disconnected, which updateVPNState may still block.
            updateVPNState(VPNState.Disconnected)
        }
    }

    /**
     * 网络变化处理逻辑 - 统一的协调器
     */
    suspend fun handleNetworkChange(changeType: String) {
        val currentState = _state.value
        val server = currentServer

        logInfo("Network change detected", mapOf(
            "reason" to changeType,
            "current_state" to currentState.flutterStatusString,
            "is_connected" to currentState.isConnected(),
            "has_server" to (server != null)
        ))

        // The state and server are read once at entry. This returns silently unless the state
        // reports connected and a server is recorded.
        if (!currentState.isConnected() || server == null) {
            return
        }

        try {
            // Notify UI for explicit reconnect
            logInfo("Network change detected, notifying UI for reconnect")
            val context = mapOf(
                "change_type" to changeType,
                "server_id" to server.id,
                "server_name" to server.name,
                "current_state" to currentState.flutterStatusString,
            )
            // The UI decides whether to reconnect; nothing reconnects here unless sending this
            // event throws.
            vpnStateEventSender.sendReconnectRequiredEvent(
                "network_interface_change",
                "Network interface configuration has changed, reconnection required: $changeType",
                context,
            )

            logInfo("Sent reconnect required notification to UI", mapOf(
                "reason" to "network_interface_change",
                "message" to changeType
            ))
        } catch (e: Exception) {
            logError("Failed to send reconnect required notification", mapOf(
                "reason" to changeType
            ), e)

            // Fallback: direct reconnection if event sending fails.
            logWarn("Falling back to auto-reconnect due to event sending failure")
            try {
                // Runs only when sending the event failed. handleAutoReconnection catches its own
                // errors, so the handleConnectionFailure below runs only if something still
                // escapes it.
                handleAutoReconnection(server, "Network change: $changeType (fallback)")
            } catch (fallbackError: Exception) {
                logError("Fallback auto-reconnection also failed", mapOf(
                    "reason" to changeType
                ), fallbackError)

                // Update error state with auto-reconnection failure
                handleConnectionFailure(
                    NetworkUnavailable("Network change caused connection failure"),
                    server,
                    true, // Allow retry for network change issues
                )
            }
        }
    }

    // ============== 状态变化错误处理 ==============
    /**
     * 处理TUN数据转发网络错误 - 统一触发重连事件
     * 当TUN到UDP转发检测到网络IO错误/Socket异常时调用
     */
    internal fun handleTunNetworkError(errorMessage: String) {
        try {
            val currentState = _state.value
            val server = currentServer

            // Checks the Connected type itself rather than isConnected(); that also gives access
            // to tunnelIP for the event context.
            if (server != null && currentState is VPNState.Connected) {
                logInfo("TUN network error detected, notifying UI for reconnect", mapOf(
                    "error_message" to errorMessage,
                    "server_id" to server.id,
                    "current_state" to currentState.flutterStatusString
                ))

                // 创建专门的TUN网络错误事件上下文
                val context = mapOf(
                    "error_type" to "tun_network_error",
                    "error_message" to errorMessage,
                    "server_id" to server.id,
                    "server_name" to server.name,
                    "current_state" to currentState.flutterStatusString,
                    "tunnel_ip" to currentState.tunnelIP,
                    "timestamp" to System.currentTimeMillis()
                )

                // 发送统一的重连事件，由client自主决策
                vpnStateEventSender.sendReconnectRequiredEvent(
                    "connection_lost",
                    "TUN data forwarding network error detected, reconnection required: $errorMessage",
                    context
                )

                logInfo("Sent TUN network error reconnect notification to UI", mapOf(
                    "reason" to "connection_lost",
                    "error_message" to errorMessage
                ))
            } else {
                // The reason field names the first check that failed, so a missing server is
                // reported ahead of a state mismatch.
                logDebug("TUN network error detected but not notifying UI", mapOf(
                    "error_message" to errorMessage,
                    "has_server" to (server != null),
                    "current_state" to currentState.javaClass.simpleName,
                    "is_connected_state" to (currentState is VPNState.Connected),
                    "reason" to when {
                        server == null -> "no_server"
                        currentState !is VPNState.Connected -> "not_connected_state"
                        else -> "unknown"
                    }
                ))
            }

        } catch (e: Exception) {
            // Catches every exception, so callers of this reporting method never see one thrown.
            logError("Failed to handle TUN network error", mapOf(
                "error_message" to errorMessage,
                "handler_error" to (e.message ?: "unknown")
            ), e)
        }
    }

    /**
     * 判断错误信息是否为凭据错误
     */
    internal fun isCredentialError(errorMessage: String?): Boolean {
        // Null is never a credential error; other messages are lowercased before matching, so the
        // English patterns match regardless of case.
        if (errorMessage == null) return false

        val lowerError = errorMessage.lowercase()

        // 网络相关错误 - 不是凭据错误
        val excludePatterns = listOf(
            "timeout", "timed out", "超时",
            "connection failed", "连接失败",
            "network", "网络",
            "unreachable", "不可达",
            "server error", "服务器错误",
            "server is full", "服务器已满",
        )

        // Exclusions are checked first and win. For example, "Network error: invalid password"
        // contains "network" and returns false.
        for (pattern in excludePatterns) {
            if (lowerError.contains(pattern)) {
                return false
            }
        }

        // 凭据相关错误关键词
        val credentialPatterns = listOf(
            "invalid username", "invalid password",
            "用户名", "密码",
            "account expired", "account disabled",
            "账户",
            "invalid token", "unauthorized", "未授权",
            "authentication failed", "认证失败",
            "auth failed", "invalid",
            "wrong", "incorrect",
            "credential", "凭据",
        )

        // Broad patterns such as "invalid", "wrong" and "incorrect" match many messages. For
        // example, "Invalid session" returns true, while a message with no pattern at all returns
        // false.
        for (pattern in credentialPatterns) {
            if (lowerError.contains(pattern)) {
                return true
            }
        }

        return false
    }

    /**
     * 判断是否为加密数据包
     */
    internal fun isEncryptedDataPacket(type: PacketType): Boolean {
        // Both encrypted data types, including the DATA_ENC_DUP variant, count as encrypted; every
        // other type returns false.
        return when (type) {
            PacketType.DATA_ENCRYPTED, PacketType.DATA_ENC_DUP -> true
            else -> false
        }
    }

    /**
     * 判断错误信息是否表示网络不可达
     */
    internal fun isNetworkUnreachableError(errorMessage: String): Boolean {
        // Matching is case-sensitive against errno names and their usual texts. "sendto failed:
        // ENETUNREACH (Network is unreachable)" returns true, but a lowercased copy of that
        // message would not.
        return errorMessage.contains("ENETUNREACH") ||
            errorMessage.contains("Network is unreachable") ||
            errorMessage.contains("EHOSTUNREACH") ||
            errorMessage.contains("Host is unreachable") ||
            errorMessage.contains("ENETDOWN") ||
            errorMessage.contains("Network is down") ||
            errorMessage.contains("ECONNREFUSED") ||
            errorMessage.contains("Connection refused") ||
            errorMessage.contains("EHOSTDOWN") ||
            errorMessage.contains("Host is down")
    }

    // ============== Error Code Mapping ==============

    /**
     * Map auth error type to VPNErrorCode
     */
    internal fun mapAuthErrorCode(errorType: String?): VPNErrorCode {
        // Input is lowercased first, so "Unauthorized" and "401" give the same code. Null and
        // unlisted values also map to AUTH_INVALID_CREDENTIALS, so that result alone does not show
        // which error the server reported.
        return when (errorType?.lowercase()) {
            // HTTP 状态码映射
            "400", "bad_request" -> VPNErrorCode.AUTH_MISSING_CREDENTIALS
            "401", "unauthorized" -> VPNErrorCode.AUTH_INVALID_CREDENTIALS
            "403", "forbidden" -> VPNErrorCode.AUTH_EXPIRED_CREDENTIALS
            "423", "locked", "account_locked" -> VPNErrorCode.AUTH_ACCOUNT_LOCKED
            "429", "too_many_requests", "rate_limited" -> VPNErrorCode.AUTH_RATE_LIMITED

            // API 错误代码映射
            "missing_credentials" -> VPNErrorCode.AUTH_MISSING_CREDENTIALS
            "invalid_credentials" -> VPNErrorCode.AUTH_INVALID_CREDENTIALS
            "expired_credentials" -> VPNErrorCode.AUTH_EXPIRED_CREDENTIALS

            // Token 相关错误
            "token_invalid", "invalid_token" -> VPNErrorCode.AUTH_TOKEN_INVALID
            "token_expired", "expired_token" -> VPNErrorCode.AUTH_TOKEN_EXPIRED

            // 默认映射到认证失败
            else -> VPNErrorCode.AUTH_INVALID_CREDENTIALS
        }
    }

    /**
     * Map VPN error code (Int) to VPNErrorCode
     */
    internal fun getVPNErrorCodeFromInt(code: Int): VPNErrorCode {
        // Several codes share one target. Any code outside 2000–2003 and 2100–2116, such as 2200,
        // maps to AUTH_INVALID_CREDENTIALS.
        return when (code) {
            // 认证相关错误 (2000-2003)
            2000 -> VPNErrorCode.AUTH_INVALID_CREDENTIALS
            2001 -> VPNErrorCode.AUTH_EXPIRED_CREDENTIALS
            2002 -> VPNErrorCode.AUTH_RATE_LIMITED
            2003 -> VPNErrorCode.AUTH_ACCOUNT_LOCKED

            // 连接协议相关错误 (2100-2116)
            2100 -> VPNErrorCode.AUTH_INVALID_CREDENTIALS
            2101 -> VPNErrorCode.CONFIG_INVALID
            2102 -> VPNErrorCode.AUTH_INVALID_CREDENTIALS
            2103 -> VPNErrorCode.AUTH_ACCOUNT_LOCKED
            2104 -> VPNErrorCode.AUTH_EXPIRED_CREDENTIALS
            2105 -> VPNErrorCode.AUTH_INVALID_CREDENTIALS
            2106 -> VPNErrorCode.CONFIG_INVALID
            2107 -> VPNErrorCode.NOT_FOUND
            2108 -> VPNErrorCode.CONFIG_INVALID
            2109 -> VPNErrorCode.NETWORK_CONNECTION_RESET
            2110 -> VPNErrorCode.CONFIG_INVALID
            2111 -> VPNErrorCode.RESOURCE_EXHAUSTED
            2112 -> VPNErrorCode.CONFIG_INVALID
            2113 -> VPNErrorCode.AUTH_INVALID_CREDENTIALS
            2114 -> VPNErrorCode.CONFIG_INVALID
            2115 -> VPNErrorCode.RESOURCE_EXHAUSTED
            2116 -> VPNErrorCode.CONFIG_INVALID

            // 默认映射
            else -> VPNErrorCode.AUTH_INVALID_CREDENTIALS  // 默认为认证失败
        }
    }

    /**
     * 实现 HeartbeatTimeoutCallback 接口方法
     * 心跳超时统一触发重连事件，由client自主决策
     */
    override suspend fun onHeartbeatTimeout(reason: String) {
        // Entry point for HeartbeatManager timeouts. It ignores them unless the state reports
        // connected, then asks the UI to reconnect, or fails the session when no server is known.
        logWarn("Heartbeat timeout detected, notifying UI for reconnect", mapOf(
            "reason" to reason,
            "current_state" to _state.value.flutterStatusString,
        ))

        // 步骤1: 检查VPN连接状态
        if (!_state.value.isConnected()) {
            // A late timeout after disconnecting, or one that arrives while a connect is still in
            // progress, stops here without any state change.
            logDebug("Heartbeat timeout received but VPN not connected, ignoring", mapOf(
                "current_state" to _state.value.flutterStatusString,
            ))
            return
        }

        try {
            // 步骤2: 获取当前server信息
            val server = currentServer

            if (server != null) {
                // 统一重连事件 - 心跳超时
                logInfo("Heartbeat timeout detected, notifying UI for reconnect")
                // The interval in this context is a literal value, not one read from the
                // HeartbeatManager.
                val context = mapOf(
                    "timeout_reason" to reason,
                    "server_id" to server.id,
                    "server_name" to server.name,
                    "current_state" to _state.value.flutterStatusString,
                    "heartbeat_interval_ms" to 15000L,
                )
                vpnStateEventSender.sendReconnectRequiredEvent(
                    "heartbeat_timeout",
                    "Heartbeat timeout detected, reconnection required: $reason",
                    context,
                )

                logInfo("Sent reconnect required notification to UI", mapOf(
                    "reason" to "heartbeat_timeout",
                    "message" to reason
                ))
            } else {
                // 没有server信息，进入错误状态
                logError("Heartbeat timeout but no server info available")
                // Without a server there is nothing to reconnect to, so the session goes straight
                // to Error through handleConnectionFailure, with retry allowed.
                val networkError = TimeoutError("Heartbeat timeout with no server info",
                    "heartbeat_timeout_no_server", 45000L, 15000L)
                handleConnectionFailure(networkError, null, true)
            }

        } catch (e: Exception) {
            logError("Failed to send heartbeat timeout reconnect notification", mapOf(
                "reason" to reason
            ), e)

            // Fallback: direct reconnection if event sending fails.
            logWarn("Falling back to auto-reconnect due to event sending failure")
            try {
                // performInternalReconnection handles its own failures and returns a Result, which
                // is not checked here; the catch below only sees exceptions that escape that call.
                performInternalReconnection("Heartbeat timeout: $reason (fallback)")
            } catch (fallbackError: Exception) {
                logError("Fallback auto-reconnection also failed", mapOf(
                    "reason" to reason
                ), fallbackError)

                // Update error state with heartbeat timeout error
                val networkError = TimeoutError("Heartbeat timeout and reconnection failed",
                    "heartbeat_reconnection", 45000L, 15000L)
                // currentServer is read again at this point and may already be null after the
                // failure handling above.
                handleConnectionFailure(networkError, currentServer, true)
            }
        }
    }

    /**
     * 内部重连 - 使用当前服务器执行自动重连
     */
    suspend fun performInternalReconnection(reason: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Reads currentServer once; when it is null, this returns a failure without changing any
        // state.
        val server = currentServer
            ?: return@withContext Result.failure(
                ReconnectionFailed("No server information available for reconnection"),
            )

        logInfo("Starting internal reconnection", mapOf(
            "reason" to reason,
            "server_id" to server.id,
        ))

        try {
            // handleAutoReconnection catches Exception itself, so this catch, and the Error state
            // it sets, only apply to what escapes that handler.
            handleAutoReconnection(server, reason)
            Result.success(Unit)
        } catch (e: Exception) {
            logError("Internal reconnection failed", mapOf(
                "reason" to reason,
                "server_id" to server.id,
            ), e)
            val failed = ReconnectionFailed("Reconnection failed: ${e.message}", 1, e.message)
            handleConnectionFailure(failed, server, true)
            Result.failure(failed)
        }
    }

    /**
     * 实现 NetworkMonitorDelegate 接口方法
     */
    override fun shouldTriggerReconnection(
        networkType: Int,
        transportType: Int,
    ): Boolean {
        // Only an established connection is eligible for reconnection
        return _state.value is VPNState.Connected
    }

    /**
     * Only logs; a newly available network never starts a reconnection here.
     */
    override fun onNetworkAvailable(network: Network) {

        val previousState = _state.value

        logDebug("Network available notification", mapOf(
            "network_id" to network.toString(),
            "current_state" to previousState.getName(),
        ))

        // Auto-reconnection on network available is disabled
        logDebug("Network available - auto-reconnection disabled to prevent unwanted reconnections during app lifecycle changes")
    }

    /**
     * Only logs; this callback changes no VPN state.
     */
    override fun onNetworkLost(network: Network) {

        val previousState = _state.value

        logWarn("Network lost notification", mapOf(
            "network_id" to network.toString(),
            "current_state" to previousState.getName(),
        ))
    }

    override fun onNetworkChanged(changeType: String, networkType: Int) {

        val previousState = _state.value

        logInfo("Network change notification received", mapOf(
            "change_type" to changeType,
            "network_type" to NetworkUtils.getNetworkTypeName(networkType),
            "current_state" to previousState.getName(),
        ))

        // Re-reads the state instead of using previousState, and requires exactly
        // VPNState.Connected, matching shouldTriggerReconnection.
        if (_state.value is VPNState.Connected) {
            // 对于connected状态，触发VPN重连事件，让client决策
            logInfo("Triggering VPN reconnection due to network change", mapOf(
                "reason" to changeType
            ))

            // This callback is not a suspend function, so the handler is launched on serviceScope
            // and the callback returns before the handling finishes.
            serviceScope.launch {
                handleNetworkChange(changeType)
            }
        }
    }

    // ============== Service integration public methods ==============

    /**
     * 断开连接
     */
    suspend fun disconnect(reason: DisconnectReason = DisconnectReason.UserInitiated): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher, passes the coroutine scope and reason to
            // disconnectWithTimeout, and returns its Result unchanged.
            disconnectWithTimeout(this, reason)
        }

    /**
     * 服务清理 - 已连接时先断开
     */
    suspend fun cleanup() {
        // Disconnects only when the state reports connected. The Result from disconnect is
        // discarded, so the catch only sees exceptions that are actually thrown.
        if (_state.value.isConnected()) {
            try {
                disconnect()
            } catch (e: Exception) {
                logError("Cleanup disconnect failed", mapOf("error" to (e.message ?: "unknown")), e)
            }
        }
    }

    /**
     * Start heartbeat mechanism for connection keep-alive.
     * Operates independently with graceful degradation - failure doesn't affect VPN functionality.
     * HeartbeatManager uses the shared UDP socket of the connection.
     */
    internal fun startHeartbeat(connection: UDPConnection, server: ServerInfo) {
        // Stop any existing heartbeat first
        stopHeartbeat()

        try {
            // Both checks throw inside the try, so a missing handler or server IP only logs an
            // error and leaves the session without a heartbeat.
            val protocolHandler = this.protocolHandler ?: throw IllegalStateException("Protocol handler not initialized")

            val serverIP = connection.serverAddress.hostAddress ?: throw IllegalStateException("Server IP address not available")

            // The manager uses the connection's own socket and gets this instance as its
            // HeartbeatTimeoutCallback, so timeouts come back to onHeartbeatTimeout.
            heartbeatManager = HeartbeatManager(
                connection.socket,
                serverIP,
                server.serverPort,
                protocolHandler.getStateMachine(),
                protocolHandler.getEncryptionService(),
                this, // Connection manager handles timeout events
            )

            heartbeatManager?.start()

            // interval_ms and threshold in this log are literals, not values read from the
            // HeartbeatManager.
            logInfo("Heartbeat mechanism started using shared UDP socket", mapOf(
                "server_id" to server.id,
                "socket_local_port" to connection.socket.localPort,
                "socket_id" to connection.socket.hashCode(),
                "interval_ms" to 2000L,
                "threshold" to 10,
                "protocol_state" to protocolHandler.getStateMachine().state.name,
                "heartbeat_manager_created" to (heartbeatManager != null),
                "note" to "Unified HeartbeatManager implementation - configuration managed by HeartbeatManager",
            ))

        } catch (e: Exception) {
            // Graceful degradation: Heartbeat failure should NOT affect VPN functionality
            logError("Failed to start heartbeat mechanism", mapOf(
                "server_name" to server.serverName,
            ), e)
            // The exception is swallowed, so callers cannot tell from this call whether the
            // heartbeat is running.
            logWarn("Heartbeat mechanism failed to start - connection remains active without heartbeat monitoring")
        }
    }

    /**
     * Stop heartbeat mechanism safely.
     */
    internal fun stopHeartbeat() {
        // When no manager exists, this does nothing but log, which lets every start and cleanup
        // path call it unconditionally.
        heartbeatManager?.cleanup()
        heartbeatManager = null

        logDebug("Heartbeat mechanism stopped")
    }

    /**
     * 启动集成的TUN数据流 - 两协程架构
     * 协调TUN读取和UDP接收协程，实现完整的VPN数据闭环
     */
    internal suspend fun startIntegratedDataFlow(tunInterface: ParcelFileDescriptor, connection: UDPConnection): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // State validation
            if (isDataFlowActive.get()) {
                logWarn("Data flow already active - stopping existing flow first")
                stopIntegratedDataFlow()
            }

            logInfo("Starting integrated TUN data flow", mapOf(
                "tun_fd" to tunInterface.fd,
                "udp_connected" to connection.isConnected(),
            ))

            // Mark data flow as active
            isDataFlowActive.set(true)
            // Reset together with the active flag, so the new flow can report one fatal TUN error
            // of its own.
            tunFatalIoHandled.set(false)

            // Start parallel coroutines for bidirectional data forwarding
            startTUNReaderCoroutine(tunInterface, connection)    // TUN → UDP (outbound)
            // Both launches return at once; success means only that the two coroutines were
            // started, not that any packet has moved.
            startUDPReceiverCoroutine(tunInterface, connection)  // UDP → TUN (inbound)

            logInfo("Integrated TUN data flow started successfully")
            Result.success(Unit)
        } catch (e: Exception) {
            logError("Failed to start integrated TUN data flow", mapOf(
                "error" to (e.message ?: "unknown"),
            ), e)
            // Stopping after a failure also closes the UDP connection and TUN descriptor held in
            // the fields.
            stopIntegratedDataFlow() // Cleanup on failure
            Result.failure(e)
        }
    }

    /**
     * 启动TUN读取协程
     * 负责从TUN接口读取数据并通过UDP连接发送出去
     */
    private fun startTUNReaderCoroutine(tunInterface: ParcelFileDescriptor, connection: UDPConnection) {
        // The job is stored so stopIntegratedDataFlow can cancel it and wait for it.
        tunReaderJob = dataFlowScope.launch {
            runTunReader(this, tunInterface, connection)
        }
    }

    /**
     * 启动UDP接收协程
     * 负责从UDP连接接收数据并写入TUN接口
     */
    private fun startUDPReceiverCoroutine(tunInterface: ParcelFileDescriptor, connection: UDPConnection) {
        // The receiver gets this manager as an argument, as well as the TUN descriptor and the
        // connection.
        udpReaderJob = dataFlowScope.launch {
            runUdpReceiver(tunInterface, this@ConnectionManager, connection)
        }
    }

    /**
     * 启动流量监控，定期计算上传和下载速率
     */
    internal fun startTrafficMonitoring() {
        // Stopping first also zeroes the byte counters, and the baselines below copy those fresh
        // values. Bytes counted before this call therefore drop out of the totals.
        stopTrafficMonitoring() // Ensure any existing job is cancelled

        logInfo("Starting traffic monitoring", mapOf(
            "update_interval_ms" to trafficUpdateInterval,
        ))

        // Reset speed calculation state
        previousUploadBytes.set(tunBytesRead.get())
        previousDownloadBytes.set(tunBytesWritten.get())
        currentUploadSpeed.set(0)
        currentDownloadSpeed.set(0)
        lastTrafficUpdateTime = System.currentTimeMillis()

        // The loop exits on its own once the state stops reporting connected, which is checked
        // before each sample, so a later session needs a new start.
        trafficMonitoringJob = dataFlowScope.launch {
            // VPN断开或协程不再活跃时退出监控
            while (isActive && _state.value.isConnected()) {
                try {
                    updateTrafficStatistics()
                    delay(trafficUpdateInterval)
                } catch (e: CancellationException) {
                    logDebug("Traffic monitoring cancelled")
                    break
                } catch (e: Exception) {
                    logError("Error in traffic monitoring", mapOf(
                        "error" to (e.message ?: "unknown"),
                    ), e)
                    // 即使出错也继续监控，但延迟更长时间
                    delay(trafficUpdateInterval * 2)
                }
            }
        }
    }

    /**
     * 计算并更新流量统计信息
     */
    private suspend fun updateTrafficStatistics() {
        val currentTime = System.currentTimeMillis()
        val currentUploadTotal = tunBytesRead.get()
        val currentDownloadTotal = tunBytesWritten.get()

        // Calculate time elapsed in seconds (use Double for precision)
        val timeElapsed = (currentTime - lastTrafficUpdateTime) / 1000.0

        // A zero or negative elapsed time skips the sample: no speed is computed, the baselines
        // stay unchanged, and no event is sent.
        if (timeElapsed > 0) {
            // Calculate speed (bytes per second)
            val uploadBytesDiff = currentUploadTotal - previousUploadBytes.get()
            val downloadBytesDiff = currentDownloadTotal - previousDownloadBytes.get()

            // Convert to Long after division for speed values
            val rawUploadSpeed = (uploadBytesDiff / timeElapsed).toLong()
            val rawDownloadSpeed = (downloadBytesDiff / timeElapsed).toLong()

            // Update speed values
            currentUploadSpeed.set(rawUploadSpeed)
            currentDownloadSpeed.set(rawDownloadSpeed)

            // Update previous values for next calculation
            previousUploadBytes.set(currentUploadTotal)
            previousDownloadBytes.set(currentDownloadTotal)
            // Baselines advance only when a sample is taken, so each speed covers exactly the time
            // since the previous sample.
            lastTrafficUpdateTime = currentTime

            // Send statistics to Flutter
            sendTrafficStatisticsToFlutter()
        }
    }

    /**
     * 停止流量监控和重置统计信息
     */
    internal fun stopTrafficMonitoring() {
        // Cancelling does not wait for the loop, and the totals are zeroed here, so every caller
        // discards the session's transfer totals.
        trafficMonitoringJob?.cancel()
        trafficMonitoringJob = null

        // Reset all traffic statistics
        tunBytesRead.set(0)
        tunBytesWritten.set(0)
        packetsProcessed.set(0)
        previousUploadBytes.set(0)
        previousDownloadBytes.set(0)
        currentUploadSpeed.set(0)
        currentDownloadSpeed.set(0)
        lastTrafficUpdateTime = System.currentTimeMillis()

        logDebug("Traffic monitoring stopped and statistics reset")
    }

    // Fatal when it is an IOException or the message names a dead descriptor/device/pipe
    internal fun isFatalTunIoException(e: Exception): Boolean {
        // Any IOException counts as fatal whatever its message; only other exception types are
        // checked against the text list.
        if (e is IOException) return true

        val msg = (e.message ?: "").lowercase()
        val fatalSignals = listOf(
            "eio", "ebadf", "bad file descriptor",
            "enodev", "no such device",
            "epipe", "broken pipe",
        )
        // Substring match on the lowercased message; for example, "write failed: EBADF (Bad file
        // descriptor)" matches both "ebadf" and "bad file descriptor".
        return fatalSignals.any { msg.contains(it) }
    }

    internal fun requestDisconnectDueToTunIoError(reason: String) {
        // compareAndSet lets only the first caller per data flow notify the UI and launch
        // handleServerError; later callers only clear the active flag.
        if (tunFatalIoHandled.compareAndSet(false, true)) {
            handleTunNetworkError(reason)
            // Launched on serviceScope rather than dataFlowScope, so stopping the data flow does
            // not cancel this error handling.
            serviceScope.launch(Dispatchers.IO) {
                handleServerError(this@ConnectionManager)
            }
        }
        // Mark data flow inactive to exit reader loops
        isDataFlowActive.set(false)
    }

    /**
     * 发送流量统计信息到Flutter
     */
    private suspend fun sendTrafficStatisticsToFlutter() {
        try {
            // Latency is -1 when no heartbeat manager exists or it reports no value.
            val latency = heartbeatManager?.getSmoothedLatencyMs() ?: -1L // -1表示未知
            // Speeds are in bytes per second and totals in bytes; the timestamp is in whole
            // seconds.
            val trafficData = mapOf(
                "upload_speed" to currentUploadSpeed.get(),
                "download_speed" to currentDownloadSpeed.get(),
                "total_upload" to tunBytesRead.get(),
                "total_download" to tunBytesWritten.get(),
                "latency" to latency,
                "timestamp" to System.currentTimeMillis() / 1000, // Unix timestamp in seconds
            )

            // Send to Flutter via PlatformChannelHandler using extension function
            MainActivity.platformChannelHandler?.sendTrafficStatisticsEvent(trafficData)

        } catch (e: Exception) {
            logError("Failed to send traffic statistics to Flutter", mapOf(
                "error" to (e.message ?: "unknown"),
            ), e)
        }
    }

    /**
     * 停止集成的数据流并清理资源
     * 确保两个协程都被正确取消，避免资源泄漏
     */
    private suspend fun stopIntegratedDataFlow() {
        val stopStartTime = System.currentTimeMillis()

        // 记录关闭开始时的状态
        val tunReaderActive = tunReaderJob?.isActive ?: false
        val udpReaderActive = udpReaderJob?.isActive ?: false

        logInfo("Starting integrated TUN data flow stop", mapOf(
            "tun_reader_active" to tunReaderActive,
            "udp_reader_active" to udpReaderActive,
            "data_flow_active" to isDataFlowActive.get(),
        ))

        // 标记数据流为非活跃状态
        isDataFlowActive.set(false)

        // 取消两个协程
        tunReaderJob?.cancel()
        udpReaderJob?.cancel()

        logInfo("Coroutines cancelled")

        // 主动关闭资源以中断阻塞的IO操作
        // 中断UDP receiver的阻塞接收
        try {
            // Cancelling a coroutine does not interrupt a blocking socket receive or file read, so
            // closing these resources is what makes the readers return.
            udpConnection?.close()
            udpConnection = null
            logInfo("UDP connection closed to interrupt receiver")
        } catch (e: Exception) {
            logWarn("Error closing UDP connection during shutdown",
                mapOf("error" to (e.message ?: "unknown")))
        }

        // 中断TUN reader的阻塞读取
        try {
            // The descriptor is closed but the field is kept; cleanupTunnelResources clears it.
            currentTunInterface?.close()
            logInfo("TUN interface closed to interrupt reader")
        } catch (e: Exception) {
            logWarn("Error closing TUN interface during shutdown",
                mapOf("error" to (e.message ?: "unknown")))
        }

        // 检查是否真的需要等待
        val tunJoinNeeded = tunReaderJob?.isActive ?: false
        val udpJoinNeeded = udpReaderJob?.isActive ?: false
        // Checked again after the closes, which can already end both loops; waiting is skipped
        // when neither job is still active.
        if (!tunJoinNeeded && !udpJoinNeeded) {
            // 协程已经结束，不需要等待
            logInfo("Coroutines already inactive - skipping join")
        } else {
            // 等待协程完成，设置超时时间
            val joinResult = withTimeoutOrNull(200L) {
                // Waits only for the jobs flagged as still active, and the 200 ms limit caps how
                // long shutdown blocks.
                joinReaders(this@ConnectionManager, tunJoinNeeded, udpJoinNeeded)
            }

            // A null result means the limit was reached; any job still running is no longer
            // referenced once the fields below are cleared.
            if (joinResult == null) {
                // 超时但不影响其他清理操作
                logWarn("Timeout waiting for coroutines (proceeding with cleanup)", mapOf(
                    "timeout_ms" to 200L,
                    "tun_reader_active" to (tunReaderJob?.isActive ?: false),
                    "udp_reader_active" to (udpReaderJob?.isActive ?: false),
                ))
            }
        }

        // 清理任务引用
        tunReaderJob = null
        udpReaderJob = null

        logInfo("Integrated TUN data flow stopped", mapOf(
            "total_duration_ms" to (System.currentTimeMillis() - stopStartTime),
            "tun_bytes_read" to tunBytesRead.get(),
            "tun_bytes_written" to tunBytesWritten.get(),
            "packets_processed" to packetsProcessed.get(),
        ))
    }

    // ==================== 物理接口监控方法 ====================
    internal fun startNetworkInterfaceMonitoring() {
        try {
            // The baseline is recorded before the monitor starts, so the stored interface reflects
            // the network at the time monitoring began.
            recordCurrentPhysicalInterface() // Store latest baseline for diagnostics

            // Keep NetworkMonitor active for network-change callbacks.
            networkMonitor.startMonitoring()
            networkMonitor.setVPNConnected(true)

            logInfo("Network interface monitoring started",
                mapOf(
                    "recorded_interface" to (connectionPhysicalInterface ?: "unknown"),
                    "recorded_ip" to (connectionPhysicalIP ?: "unknown"),
                ))
        } catch (e: Exception) {
            logError("Failed to start network interface monitoring", mapOf("error" to (e.message ?: "unknown")), e)
        }
    }

    /**
     * 停止物理接口监控
     */
    internal fun stopNetworkInterfaceMonitoring() {
        // Clears the monitor's VPN-connected flag before stopping it; any exception is logged and
        // swallowed.
        try {
            // 标记VPN连接已断开
            networkMonitor.setVPNConnected(false)

            // 停止网络监控
            networkMonitor.stopMonitoring()

            logInfo("Network interface monitoring stopped")
        } catch (e: Exception) {
            logError("Failed to stop network interface monitoring", mapOf("error" to (e.message ?: "unknown")), e)
        }
    }

    // MARK: - State Management
    internal fun updateVPNState(newState: VPNState) {
        val currentState = _state.value

        // A state equal to the current one is ignored: it is not persisted and not logged.
        if (currentState == newState) {
            return // No change
        }

        // Validate state transition to block invalid transitions
        if (!VPNState.isValidStateTransition(currentState, newState)) {
            // A blocked transition leaves both the flow and the persisted state unchanged; callers
            // are not told, so they read _state back when the outcome matters.
            logWarn("Invalid state transition blocked", mapOf(
                "from_state" to currentState.flutterStatusString,
                "to_state" to newState.flutterStatusString,
            ))
            return // Block invalid transition
        }

        // The new state is published before it is persisted, so collectors can see it even when
        // persistence fails.
        _state.value = newState

        // Persist state to storage for cross-session restoration
        vpnStateManager.persistState(newState)

        // Log state changes for debugging and monitoring
        logInfo("VPN state changed", mapOf(
            "old_state" to currentState.flutterStatusString,
            "new_state" to newState.flutterStatusString,
            "timestamp" to System.currentTimeMillis(),
        ))
    }

    fun getState(): StateFlow<VPNState> = state

    // Facade access to VPN state event sender
    fun getVPNStateEventSender(): VPNStateEventSender = vpnStateEventSender

    // 提供物理接口信息给Packet Monitor
    override fun getRecordedPhysicalInterfaceInfo(): Pair<String, String> {
        // Reports "unknown" for either value that is null, which is the case before the first
        // recording and after failure handling or a force reset.
        return Pair(connectionPhysicalInterface ?: "unknown", connectionPhysicalIP ?: "unknown")
    }

    fun getCurrentCredentials(): Pair<String, String>? {
        val username = currentUsername
        val password = currentPassword
        // Both values must be non-null and non-blank; otherwise the result is null, even if one of
        // them is set.
        return if (username != null && username.isNotBlank() && password != null && password.isNotBlank()) {
            Pair(username, password)
        } else {
            null
        }
    }

    /**
     * Only the username and password are kept, in memory; this method stores nothing else.
     */
    fun saveUserCredentials(
        username: String,
        password: String,
        domain: String = "",
        clearUnknownCertFlag: Boolean = true,
    ) {
        currentUsername = username
        currentPassword = password
    }

    fun setVPNInterfaceManager(manager: VPNInterfaceManager) {
        vpnInterfaceManager = manager
        logInfo("VPN interface manager set successfully")
    }

    suspend fun connect(server: ServerInfo): Result<Unit> {
        val startTime = System.currentTimeMillis() // 记录完整连接开始时间

        logInfo("Starting VPN connection", mapOf("server" to server.getDisplayName()))

        // 加锁以防止并发连接尝试
        if (!operationMutex.tryLock()) {
            // tryLock fails fast: a connect during any operation that holds the mutex returns
            // ConnectionFailed without waiting and without touching state.
            logWarn("Connection blocked - another operation holds the mutex", mapOf(
                "server_id" to server.id,
                "current_state" to _state.value.flutterStatusString,
            ))
            return Result.failure(
                ConnectionFailed("Another operation is in progress"),
            )
        }

        // Store the current job for lifecycle management
        activeOperationJob = currentCoroutineContext()[Job]

        try {
            // The 25 s limit covers the whole connect sequence, including the 15 s authentication
            // limit inside it. When it expires, withTimeout throws TimeoutCancellationException
            // into the catch below.
            val result = withTimeout(CONNECTION_TIMEOUT) {
                // The block runs on the IO dispatcher inside the timeout, so the 25 s limit
                // applies to it at every point where it checks for cancellation.
                withContext(Dispatchers.IO) {
                    ConnectionManagerConnectBlock(this@ConnectionManager, server, startTime).run { invoke() }
                }
            }
            // The block's early failures return with the state still Connecting; they end in
            // Error here, like the failures it throws.
            if (result.isFailure && _state.value is VPNState.Connecting) {
                // A failure that is not a VPNServiceError is wrapped in a generic
                // ConnectionFailed, with retry not allowed. For example, a Result holding an
                // IOException ends in Error with ConnectionFailed("Connection failed").
                handleConnectionFailure(result.exceptionOrNull() as? VPNServiceError ?: ConnectionFailed("Connection failed"), server, false)
            }
            // Exceptions other than the timeout are not caught here, including cancellation from
            // forceResetConnectionState; they reach the caller after the finally block has run.
            return result
        } catch (e: TimeoutCancellationException) {
            // Use unified connection failure handling
            val vpnError = ConnectionFailed("Connection timed out after ${CONNECTION_TIMEOUT}ms")
            // The timeout error is built from the constant, so its message always states the
            // configured limit rather than the actual elapsed time.
            handleConnectionFailure(vpnError, server, false)
            return Result.failure(vpnError)
        } finally {
            // Clear the active operation job
            activeOperationJob = null

            // Ensure mutex is always released
            operationMutex.unlock()

            // Duration is measured from before the lock attempt, so after a timeout it includes
            // the full 25 s plus the failure handling.
            val finalDuration = System.currentTimeMillis() - startTime
            val finalState = _state.value
            val currentServerId = currentServer?.id ?: "none"

            logInfo("Connection attempt finished", mapOf(
                "final_state" to finalState.flutterStatusString,
                "current_server" to currentServerId,
                "final_duration_ms" to finalDuration,
                "step" to "cleanup",
            ))
        }
    }
}
