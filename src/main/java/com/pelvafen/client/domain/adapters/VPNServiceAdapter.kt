/*
 * Implements the VPN operations that the Flutter channel calls, mostly by delegating to
 * ConnectionManager, ServerManager and MobileVpnService. It also answers
 * ServerlistDnsConfigProvider queries from its own fields. Both managers are created lazily on
 * first use, and every operation routed to an extension function is passed the adapter's IO scope.
 * Config updates write the ip-filter rules and the server-list DNS settings into mutable fields,
 * which the getters then return as they are. isInitialized turns true only after initialize has
 * started the service and then started the server manager, in that order.
 */
package com.pelvafen.client.domain.adapters

import android.content.Context
import android.content.Intent
import com.pelvafen.client.MainActivity
import com.pelvafen.client.connection.ConnectionManager
import com.pelvafen.client.connection.ServerListProvider
import com.pelvafen.client.connection.ServerManager
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.domain.interfaces.InterfaceInfo
import com.pelvafen.client.domain.interfaces.ServerlistDnsConfigProvider
import com.pelvafen.client.domain.interfaces.VPNServiceInterface
import com.pelvafen.client.infrastructure.error.VPNErrorCode
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.network.NetworkUtils
import com.pelvafen.client.presentation.flutter.sendPingCompleteEvent
import com.pelvafen.client.presentation.flutter.sendPingResultsEvent
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.component.KoinComponent

/**
 * The VPNServiceInterface the Flutter channel talks to. The extension files beside it hold the
 * longer operations; this class keeps the state they share and the short operations.
 */
class VPNServiceAdapter(internal val context: Context) : VPNServiceInterface, ServerlistDnsConfigProvider, KoinComponent {

    /**
     * lazy takes the provider as its initializer, so the manager is built on the first read of
     * this property and the same instance is returned after that. In lazy's default synchronized
     * mode, concurrent first reads still build it only once.
     */
    internal val _connectionManager: ConnectionManager by lazy(ConnectionManagerProvider(this, null, null))
    internal val serverManager: ServerManager by lazy(ServerManagerProvider(this, null, null))
    /**
     * The SupervisorJob means a failing child coroutine cancels neither the scope nor its
     * siblings.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Volatile, so a read of isInitialized on another thread sees the write made at the end of
     * initialize.
     */
    @Volatile
    private var initialized = false

    internal val serverCredentials = mutableMapOf<String, Pair<String, String>>()
    internal var ipFilterDomain: String? = null
    internal var ipFilterVersion: String? = null
    /**
     * An empty list means no rule of that kind, and hasIpFilterRules is true as soon as either
     * list has an entry. updateIpFilterFromConfig replaces both lists.
     */
    internal var currentInclusiveRules: List<String> = emptyList()
    internal var currentExclusiveRules: List<String> = emptyList()
    internal var currentServiceType: String = ""
    internal var serverlistDomain: String? = null
    internal var serverlistContentHash: String? = null
    /**
     * Both fields keep their last parsed values when a server-list config has no dns object, and
     * nothing in this class resets them.
     */
    internal var serverlistDnsMode: String? = null
    internal var serverlistDnsServers: List<String> = emptyList()

    /**
     * ignoreUnknownKeys lets config objects carry extra keys, and isLenient accepts unquoted keys
     * and string values.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    override val isInitialized: Boolean get() = initialized

    /**
     * The flag is set only after both steps succeed. An exception from either step returns a
     * failure and leaves the flag as it was, so a retry runs both steps again.
     */
    override suspend fun initialize(): Result<Any> = try {
        ensureServiceReady()
        serverManager.start()
        initialized = true
        logInfo("VPN service adapter initialized successfully")
        Result.success(true)
    } catch (e: Exception) {
        logError("VPN service adapter initialization failed", e)
        Result.failure(e)
    }

    override suspend fun login(username: String, password: String): Result<Any> = login(scope, username, password)

    override suspend fun setServerCredentials(config: Map<String, Pair<String, String>>): Result<Any> {
        // Clearing before copying replaces the whole set rather than merging it, so a key missing
        // from the new config is dropped.
        serverCredentials.clear()
        serverCredentials.putAll(config)
        logInfo("Server credentials set", mapOf("count" to config.size))
        return Result.success(true)
    }

    override suspend fun setServerListUrl(url: String): Result<Any> = setServerListUrl(scope, url)

    override suspend fun reloadServerList(source: String, lnk: String, serverId: String, lnkType: String): Result<Any> =
        reloadServerList(scope, lnkType, source, lnk, serverId)

    override suspend fun getServers(): List<ServerInfo> = serverManager.getServers()

    override suspend fun pingServer(serverId: String): Int {
        // Returns -1 without pinging when the id matches no server.
        val server = serverManager.getServerById(serverId) ?: return -1
        return serverManager.pingServer(server)
    }

    /**
     * Pings every server and sends the latencies to Flutter as ping_results (the reply itself carries
     * none), between ping_start and a ping_complete that follows on success and failure alike.
     */
    override suspend fun pingServers(): Result<Any> = try {
        // Events arrive in this order: ping_start, then ping_results only if pingAllServers
        // returns, then ping_complete from finally. When no handler is set, ?. drops every event,
        // but the ping still runs.
        MainActivity.platformChannelHandler?.sendEvent("ping_start", emptyMap<String, Any>())
        val latencies = serverManager.pingAllServers()
        // The event is built from getServers(), not from the returned latencies.
        MainActivity.platformChannelHandler?.sendPingResultsEvent(serverManager.getServers())
        Result.success(latencies)
    } catch (e: Exception) {
        logError("Ping servers failed", e)
        Result.failure(e)
    } finally {
        MainActivity.platformChannelHandler?.sendPingCompleteEvent()
    }

    override suspend fun connect(serverId: String): Result<Any> = connect(scope, serverId)

    /** Sends DISCONNECT to the service and waits up to 5 s for the Disconnected state. */
    override suspend fun disconnect(): Result<Any> = try {
        // The short-circuit avoids starting the service just to stop it, and it avoids waiting out
        // the 5 s timeout.
        if (_connectionManager.getState().value is VPNState.Disconnected) {
            logInfo("Already disconnected, no action needed")
            Result.success(true)
        } else {
            // The intent only asks for a disconnect; the state change itself is observed by
            // polling the state in waitForDisconnectionComplete.
            context.startService(Intent(context, MobileVpnService::class.java).setAction("com.pelvafen.client.DISCONNECT"))
            // A timeout reports failure, but the service may still reach Disconnected after this
            // has returned.
            if (waitForDisconnectionComplete()) Result.success(true)
            else Result.failure(Exception("Disconnect operation timed out"))
        }
    } catch (e: Exception) {
        logError("Disconnect operation failed", e)
        Result.failure(e)
    }

    override suspend fun getStatus(): VPNState = _connectionManager.getState().value

    override suspend fun reloadIpFilter(source: String, lnk: String, lnkType: String): Result<Any> =
        reloadIpFilter(scope, source, lnk, lnkType)

    override suspend fun clearIpFilterCache(serverId: String): Result<Any> = clearIpFilterCache(scope, serverId)

    override suspend fun forceResetConnectionState(reason: String): Result<Any> = try {
        _connectionManager.forceResetConnectionState(reason)
        Result.success(true)
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun reloadKeepalive(config: Map<String, Any?>): Result<Any> = reloadKeepalive(scope, config)

    override suspend fun clearKeepalive(config: Map<String, Any?>): Result<Any> = clearKeepalive(scope, config)

    /** The physical interface recorded before the tunnel came up while connected, else the current one. */
    override suspend fun getInterfaceInfo(): InterfaceInfo = try {
        val state = _connectionManager.getState().value
        // In every state other than Connected, tunnelIP is null. Any exception gives
        // InterfaceInfo.empty() instead of a failure.
        val physical = if (state is VPNState.Connected) _connectionManager.getRecordedPhysicalInterfaceInfo()
        else NetworkUtils.getPhysicalInterfaceInfo(context)
        InterfaceInfo(physical.first, physical.second, (state as? VPNState.Connected)?.tunnelIP)
    } catch (e: Exception) {
        logError("Failed to get interface info", e)
        InterfaceInfo.empty()
    }

    override suspend fun isHealthy(): Boolean = isHealthy(scope)

    override fun getServerlistDnsMode(): String? = serverlistDnsMode

    override fun getServerlistDnsServers(): List<String> = serverlistDnsServers

    override fun getCurrentServiceType(): String = currentServiceType

    override fun hasIpFilterRules(): Boolean = currentInclusiveRules.isNotEmpty() || currentExclusiveRules.isNotEmpty()

    override fun getCurrentIpFilterRules(): Pair<List<String>, List<String>> = Pair(currentInclusiveRules, currentExclusiveRules)

    /** Starts the VPN service if needed and waits for its instance. */
    internal suspend fun ensureServiceReady(): MobileVpnService {
        // A running instance is returned at once, with no startService call.
        MobileVpnService.instance?.let { return it }
        context.startService(Intent(context, MobileVpnService::class.java))
        // The loop polls every 100 ms for at most 5000 ms, so about 50 checks. On timeout
        // withTimeoutOrNull gives null, which becomes the IllegalStateException that initialize
        // turns into a failure.
        return withTimeoutOrNull(SERVICE_START_TIMEOUT_MS) {
            var service = MobileVpnService.instance
            while (service == null) {
                delay(POLL_INTERVAL_MS)
                service = MobileVpnService.instance
            }
            service
        } ?: throw IllegalStateException("VPN service did not start")
    }

    /**
     * The loop polls every 100 ms. It gives true on the first read of Disconnected and false after
     * 5000 ms. Only the state at each poll is seen, not the transitions between polls.
     */
    internal suspend fun waitForDisconnectionComplete(): Boolean = withTimeoutOrNull(DISCONNECT_TIMEOUT_MS) {
        while (_connectionManager.getState().value !is VPNState.Disconnected) delay(POLL_INTERVAL_MS)
        true
    } ?: false

    /** Fetches the server list once when none is loaded yet. */
    internal suspend fun ensureServerListLoaded() {
        // A non-empty list is left as it is, however old it is.
        if (serverManager.getServers().isEmpty()) serverManager.start()
    }

    /**
     * An unknown id throws rather than returning null, so the connect path fails with the id in
     * the message.
     */
    internal fun createServerInfoForConnection(serverId: String): ServerInfo =
        serverManager.getServerById(serverId) ?: throw IllegalArgumentException("Server not found: $serverId")

    internal fun getVPNErrorCodeFromInt(code: Int): VPNErrorCode = _connectionManager.getVPNErrorCodeFromInt(code)

    internal fun isCredentialError(errorMessage: String?): Boolean = _connectionManager.isCredentialError(errorMessage)

    /** Reads {"inclusive": [...], "exclusive": [...]} into the rules the next tunnel applies. */
    internal fun updateIpFilterFromConfig(config: String, domain: String, version: String): Result<Unit> = try {
        // If the text is malformed, or its root is not an object, this line throws before any
        // assignment, and both lists keep their old rules.
        val root = json.parseToJsonElement(config).jsonObject
        // Example: {"inclusive":["a","b"]} sets inclusive to a and b and exclusive to empty, so
        // hasIpFilterRules becomes true.
        currentInclusiveRules = root.stringList("inclusive")
        currentExclusiveRules = root.stringList("exclusive")
        logInfo("IP filter rules updated", mapOf(
            "domain" to domain, "version" to version,
            "inclusive_count" to currentInclusiveRules.size, "exclusive_count" to currentExclusiveRules.size
        ))
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Reads the server list with ServerListProvider's parser (the format it fetches), plus an
     * optional "dns" object {mode, servers}, and hands the servers to ServerManager.
     */
    internal suspend fun updateServerListFromConfig(config: String, domain: String, version: String): Result<Unit> = try {
        // The text is parsed twice: ServerListProvider reads the servers, then this method reads
        // dns. If the first parse throws, neither the dns fields nor the servers change.
        val servers = ServerListProvider(domain).parseServerListResponse(config).servers
        (json.parseToJsonElement(config).jsonObject["dns"] as? JsonObject)?.let { dns ->
            serverlistDnsMode = dns["mode"]?.jsonPrimitive?.contentOrNull
            serverlistDnsServers = dns.stringList("servers")
        }
        // The servers are handed over only after both parses succeed, so a dns object that cannot
        // be read keeps the old list.
        serverManager.updateServerListSilently(servers)
        logDebug("Server list updated from configuration", mapOf("domain" to domain, "version" to version, "server_count" to servers.size))
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    internal suspend fun clearServerListOnFailure() {
        // The domain, hash and servers are cleared, while the DNS mode and the DNS server list
        // keep their values.
        serverlistDomain = null
        serverlistContentHash = null
        serverManager.clearServers()
    }

    private fun JsonObject.stringList(key: String): List<String> =
        (this[key] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

    companion object {
        private const val SERVICE_START_TIMEOUT_MS = 5000L
        private const val DISCONNECT_TIMEOUT_MS = 5000L
        private const val POLL_INTERVAL_MS = 100L
    }
}
