/*
 * Keeps the client's server list, measures each server's latency and picks a server to connect to,
 * publishing the list and a server-id-to-latency map as StateFlows. After start, two loops run in
 * serviceScope. One periodically fetches the list from the ServerListProvider created by
 * setServerListUrl and installs it through updateServerListSilently. The other periodically pings
 * every server through pingAllServers and pushes the sorted list to Flutter. Every write to the
 * list happens under serverMutex and swaps in a new list, while pings are limited by a semaphore
 * and hostname lookups are cached apart from the list.
 */
package com.pelvafen.client.connection

import android.content.Context
import com.pelvafen.client.MainActivity
import com.pelvafen.client.connection.models.PingResult
import com.pelvafen.client.connection.models.ServerConfiguration
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.ServerManagerError
import com.pelvafen.client.connection.models.ServerSelectionMode
import com.pelvafen.client.connection.models.ServerStatus
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.network.NetworkUtils
import com.pelvafen.client.network.UDPConnection
import com.pelvafen.client.protocol.SDWANProtocol
import com.pelvafen.client.presentation.flutter.sendPingResultsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The configuration supplies every timeout, interval and the ping concurrency limit used below, so
 * it must be set before pingSemaphore is built; both factories take a host and a port.
 */
class ServerManagerImpl(
    private val context: Context,
    private val udpConnectionFactory: (String, Int) -> UDPConnection,
    internal val sdwanProtocolFactory: (String, Int) -> SDWANProtocol,
    private val serviceScope: kotlinx.coroutines.CoroutineScope,
    internal val configuration: ServerConfiguration = ServerConfiguration.default
) : ServerManager {
    
    
    
    /**
     * Holds the current list snapshot; each write in this class assigns a whole new list while
     * holding serverMutex, so readers of servers never see a half-applied change.
     */
    private val _servers = MutableStateFlow<List<ServerInfo>>(emptyList())
    override val servers: StateFlow<List<ServerInfo>> = _servers.asStateFlow()
    
    /**
     * Maps server id to latency in milliseconds; pingAllServers stores -1 for a failed ping and
     * leaves out servers whose ping job threw.
     */
    private val _pingResults = MutableStateFlow<Map<String, Int>>(emptyMap())
    override val pingResults: StateFlow<Map<String, Int>> = _pingResults.asStateFlow()
    
    /**
     * Returned as the selection only when the selection mode is Manual.
     */
    private val _currentServer = MutableStateFlow<ServerInfo?>(null)
    
    private val _selectionMode = MutableStateFlow(ServerSelectionMode.Auto)
    
    /**
     * Set by start and cleared by stop; both background loops check it on every pass, so clearing
     * it ends them even before their jobs are cancelled.
     */
    private val isRunning = AtomicBoolean(false)
    
    private var updateTask: kotlinx.coroutines.Job? = null
    private var pingTask: kotlinx.coroutines.Job? = null
    private var serverListProvider: ServerListProvider? = null
    /**
     * Version string of the last installed remote list; null means the next fetch is applied
     * whatever its version.
     */
    private var lastServerListVersion: String? = null
    
    /**
     * Serializes read-modify-write of _servers so a ping merge and a list replacement cannot
     * overwrite each other.
     */
    private val serverMutex = Mutex()
    /**
     * Permit count equals maxConcurrentPings; with 2 permits and 3 servers, the third ping waits
     * until one of the first two releases.
     */
    private val pingSemaphore = Semaphore(configuration.maxConcurrentPings)
    /**
     * Last PingResult per server id; emptied whenever the list is replaced or cleared and when the
     * manager stops.
     */
    private val pingResultsCache = ConcurrentHashMap<String, PingResult>()
    /**
     * Resolved IP per hostname (serverName, not server id); clearServers and setServerListUrl
     * leave it intact, so lookups survive list changes.
     */
    internal val serverIPCache = ConcurrentHashMap<String, String>()
    
    private val updateCallbacks = mutableSetOf<(List<ServerInfo>) -> Unit>()
    private val statusCallbacks = mutableSetOf<(String, ServerStatus) -> Unit>()
    /**
     * Guards reads of both callback sets so a snapshot is taken atomically before callbacks are
     * dispatched.
     */
    private val callbackMutex = Mutex()
    
    
    init {
        logInfo("ServerManager initialized", mapOf(
            "ping_timeout" to configuration.pingTimeout,
            "ping_packet_timeout_ms" to configuration.pingPacketTimeout,
            "ping_interval" to configuration.pingInterval,
            "max_concurrent_pings" to configuration.maxConcurrentPings
        ))
    }

    override suspend fun start() {
        // getAndSet makes only the first of concurrent callers launch the loops; later callers
        // return at once.
        if (isRunning.getAndSet(true)) {
            logWarn("Server manager already running")
            return
        }
        
        logInfo("Starting server manager", mapOf(
            "configuration" to mapOf(
                "ping_interval_ms" to configuration.pingInterval,
                "ping_timeout_ms" to configuration.pingTimeout,
                "ping_packet_timeout_ms" to configuration.pingPacketTimeout,
                "update_interval_ms" to configuration.updateInterval,
                "max_concurrent_pings" to configuration.maxConcurrentPings
            )
        ))
        
        try {
            // Start background update task
            logInfo("Starting background update task")
            startUpdateTask()
            
            // Start background ping task
            logInfo("Starting background ping task")
            startPingTask()
            
            logInfo("Server manager started successfully - background tasks are now running")
        } catch (error: Exception) {
            // Resets the flag before rethrowing so a later start can try again.
            isRunning.set(false)
            logError("Failed to start server manager", error)
            throw ServerManagerError.UpdateFailed("Failed to start server manager: ${error.message}")
        }
    }
    
    override suspend fun stop() {
        if (!isRunning.getAndSet(false)) {
            logWarn("Server manager already stopped")
            return
        }
        
        logInfo("Stopping server manager")
        
        try {
            // Both jobs are cancelled before either is joined, so the two loops shut down in
            // parallel rather than one after the other.
            updateTask?.cancel()
            pingTask?.cancel()
            
            // Joining waits for the loops to finish, so no ping running at that moment can refill
            // pingResultsCache after the clear below.
            updateTask?.join()
            pingTask?.join()
            
            
            pingResultsCache.clear()
            
            logInfo("Server manager stopped successfully")
        } catch (error: Exception) {
            // Errors here are only logged; isRunning is already false, so a second stop returns
            // early.
            logError("Error stopping server manager: ${error.message}", error)
        }
    }

    override suspend fun updateServerListSilently(newServers: List<ServerInfo>) {
        // Thrown before the try, so callers get this exact message rather than the wrapped one
        // from the catch.
        if (newServers.isEmpty()) {
            throw ServerManagerError.UpdateFailed("Empty server list provided")
        }
        
        logInfo("Updating server list silently - new_count: ${newServers.size}, old_count: ${_servers.value.size}")
        
        try {
            serverMutex.withLock {
                // Invalid entries are dropped silently apart from the warning, so the published
                // list can be shorter than the input.
                val validServers = newServers.filter { it.isValid() }.toMutableList()
                
                if (validServers.size != newServers.size) {
                    logWarn("Some servers failed validation - total: ${newServers.size}, valid: ${validServers.size}")
                }
                
                // Carries latencies across a refresh by id: if old server "a" had ping 45 and new
                // "a" has 0, new "a" gets 45; if new "a" has 30 it keeps 30; an old ping of -1 or
                // 0 is never copied.
                val oldServers = _servers.value
                if (oldServers.isNotEmpty()) {
                    val oldPingMap = mutableMapOf<String, Int>()
                    oldServers.forEach { oldServer ->
                        if (oldServer.ping > 0) { // Only preserve valid ping values
                            oldPingMap[oldServer.id] = oldServer.ping
                        }
                    }
                    
                    if (oldPingMap.isNotEmpty()) {
                        var preservedCount = 0
                        validServers.forEach { newServer ->
                            val oldPing = oldPingMap[newServer.id]
                            if (oldPing != null && newServer.ping <= 0) {
                                // Only copy if new server has no ping value
                                newServer.ping = oldPing
                                preservedCount++
                            }
                        }
                        
                        if (preservedCount > 0) {
                            logInfo("Preserved ping values from old server list - preserved_count: $preservedCount")
                        }
                    }
                }
                
                // Ping results are reset even though per-server pings were carried over, so
                // pingResults stays empty until the next ping round.
                _servers.value = validServers
                pingResultsCache.clear()
                _pingResults.value = emptyMap()
                
                logInfo("Server list updated silently - server_count: ${validServers.size}")
            }
            
            // Start batch IP resolution in background to preload the IP cache
            logInfo("Starting batch IP resolution for server list", mapOf("server_count" to newServers.size))
            // Runs in its own coroutine so the caller does not wait for DNS; it is passed the
            // unfiltered newServers, not validServers.
            serviceScope.launch {
                batchResolveServerIps(this, newServers)
            }
            
        } catch (error: Exception) {
            logError("Failed to update server list silently: ${error.message}", error)
            throw ServerManagerError.UpdateFailed("Failed to update server list: ${error.message}")
        }
    }

    private fun startUpdateTask() {
        updateTask = serviceScope.launch {
            // Each pass fetches only when a provider is set; a fetch failure is caught inside so
            // the current list is kept and the loop waits a full updateInterval before retrying.
            while (isActive && isRunning.get()) {
                try {
                    if (serverListProvider != null) {
                        logDebug("Server list update task running - fetching from remote provider")
                        try {
                            fetchAndUpdateServerList()
                            logDebug("Server list update completed successfully")
                        } catch (fetchError: Exception) {
                            logWarn("Server list update failed, keeping existing list: ${fetchError.message}")
                        }
                    } else {
                        logDebug("Server list update task running - no provider configured, skipping")
                    }
                    delay(configuration.updateInterval)
                } catch (error: Exception) {
                    logError("Server update task error: ${error.message}", error)
                    delay(configuration.updateInterval)
                }
            }
        }
    }
    
    override fun getAllCachedServerIPs(): List<String> {
        // A set, so servers sharing one IP contribute it once; servers not yet resolved are
        // skipped, and the result may hold fewer entries than there are servers.
        val ips = mutableSetOf<String>()
        _servers.value.forEach { server ->
            serverIPCache[server.serverName]?.let { ip ->
                ips.add(ip)
            }
        }
        
        logDebug("Retrieved cached server IPs", mapOf(
            "server_count" to _servers.value.size,
            "cached_ip_count" to ips.size
        ))
        
        return ips.toList()
    }
    
    /**
     * Get cached IP for a specific hostname (public method for external access)
     */
    override fun getCachedServerIP(hostname: String): String? {
        return serverIPCache[hostname]
    }
    
    override fun getServerById(serverId: String): ServerInfo? {
        return _servers.value.find { it.id == serverId }
    }
    
    override fun getServers(): List<ServerInfo> {
        // Returns a sorted copy; the order stored in _servers is unchanged.
        return sortServersByLatency(_servers.value)
    }

    override suspend fun pingAllServers(): Map<String, Int> {
        // Works on a snapshot, so servers added during the round are not pinged until the next
        // call.
        val serversSnapshot = _servers.value
        if (serversSnapshot.isEmpty()) {
            logWarn("No servers available for ping testing")
            return emptyMap()
        }
        
        logInfo("Starting ping test for all servers - server_count: ${serversSnapshot.size}")
        
        try {
            val pingJobs = serversSnapshot.map { server ->
                serviceScope.async(Dispatchers.IO) {
                    pingSemaphore.acquire()
                    try {
                        val pingResult = performPing(server)
                        pingResultsCache[server.id] = pingResult
                        // Latency is recorded only for a successful result; a failed ping becomes
                        // -1.
                        Triple(server.id, if (pingResult.isSuccess) pingResult.latency else -1, pingResult)
                    } finally {
                        pingSemaphore.release()
                    }
                }
            }
            
            val results = mutableListOf<Triple<String, Int, PingResult>>()
            // Jobs are awaited in list order; a job that threw, for example when performPing's
            // timeout expired, is skipped, so that server keeps its previous ping and status.
            for (pingJob in pingJobs) {
                try {
                    results.add(pingJob.await())
                } catch (error: Exception) {
                    // A failed ping job is left out of the results
                }
            }
            
            serverMutex.withLock {
                // Re-reads the live list under the lock instead of using the snapshot, so a server
                // removed mid-round gives index -1 and its result is dropped.
                val updatedServers = _servers.value.toMutableList()
                
                results.forEach { (serverId, _, pingResult) ->
                    val index = updatedServers.indexOfFirst { it.id == serverId }
                    if (index >= 0) {
                        // updatePingResult changes a copy of the ServerInfo object, so the
                        // republished list differs from the previous value and collectors see it.
                        updatedServers[index] = updatedServers[index].copy().apply { updatePingResult(pingResult) }
                    }
                }
                
                _servers.value = updatedServers
            }
            
            val pingResultsMap = results.associate { (serverId, ping, _) -> serverId to ping }
            // Replaces the whole map, so only servers with a result this round appear in it.
            _pingResults.value = pingResultsMap
            
            val successfulPingCount = pingResultsMap.values.count { it > 0 }
            
            return pingResultsMap
            
        } catch (error: Exception) {
            logError("Ping test failed unexpectedly: ${error.message}", error)
            // Any error outside the per-job handling is rethrown as PingFailed; the ping loop
            // catches it and retries after pingInterval.
            throw ServerManagerError.PingFailed("Ping test failed unexpectedly: ${error.message}")
        }
    }
    
    /**
     * Fast single server ping for immediate feedback
     */
    override suspend fun pingServer(server: ServerInfo): Int {
        return try {
            // The ping runs before the lock is taken, so a slow server does not block other list
            // updates.
            val pingResult = performPing(server)
            
            serverMutex.withLock {
                val index = _servers.value.indexOfFirst { it.id == server.id }
                if (index >= 0) {
                    val updatedServers = _servers.value.toMutableList()
                    val oldStatus = updatedServers[index].status
                    updatedServers[index] = updatedServers[index].copy().apply { updatePingResult(pingResult) }
                    _servers.value = updatedServers
                    // Status callbacks fire only when the ping changed the server's status, not on
                    // every ping.
                    if (oldStatus != updatedServers[index].status) {
                        notifyStatusCallbacks(server.id, updatedServers[index].status)
                    }
                }
            }
            
            // Cached even when the server is not in the current list.
            pingResultsCache[server.id] = pingResult
            
            // Update only this server's result in pingResults StateFlow
            val currentResults = _pingResults.value
            // Unlike pingAllServers, this stores pingResult.latency as is even for a failed ping,
            // while the return value maps failure to -1.
            val updatedResults = if (currentResults.isEmpty()) {
                mapOf(server.id to pingResult.latency)
            } else {
                currentResults + mapOf(server.id to pingResult.latency)
            }
            _pingResults.value = updatedResults
            
            // Return latency if successful, -1 if failed
            if (pingResult.isSuccess) pingResult.latency else -1
        } catch (error: Exception) {
            -1
        }
    }
    
    override suspend fun resolveServerIP(serverName: String): String? {
        // Cache first; a failed lookup returns null and is not cached, so the next call tries DNS
        // again.
        val cachedIP = serverIPCache[serverName]
        if (cachedIP != null) {
            return cachedIP
        }
        
        val resolvedIP = resolveHostnameToIP(serverName)
        if (resolvedIP != null) {
            serverIPCache[serverName] = resolvedIP
        }
        
        return resolvedIP
    }
    
    override suspend fun selectBestServer(): ServerInfo? {
        logInfo("Selecting best server - servers_count: ${_servers.value.size}, selection_mode: ${_selectionMode.value.name}")
        
        // An empty list throws NoServersAvailable in both modes, so Manual mode also needs a
        // non-empty list.
        if (_servers.value.isEmpty()) {
            logError("No servers available for selection")
            throw ServerManagerError.NoServersAvailable.INSTANCE
        }
        
        val result = when (_selectionMode.value) {
            ServerSelectionMode.Auto -> selectBestAutoServer()
            // In Manual mode the stored choice is returned as is and may be null.
            ServerSelectionMode.Manual -> _currentServer.value
        }
        
        result?.let { selectedServer ->
            logInfo("Best server selected - mode: ${_selectionMode.value.name}, server_id: ${selectedServer.id}, server_name: ${selectedServer.name}, ping: ${selectedServer.ping}, status: ${selectedServer.status.name}")
        }
        
        return result
    }

    override suspend fun setServerListUrl(url: String, skipSslVerification: Boolean) {
        logInfo("Setting server list URL", mapOf(
            "url" to url,
            "skip_ssl_verification" to skipSslVerification
        ))
        
        val currentUrl = serverListProvider?.getBaseUrl()
        // A repeated URL is a no-op only while a list is loaded; with an empty list the same URL
        // still triggers a fetch.
        if (currentUrl == url && _servers.value.isNotEmpty()) {
            logInfo("Server list URL is the same as current URL, skipping update", mapOf("url" to url))
            return
        }
        
        // Clearing under the lock and resetting the version ensures the first fetch from the new
        // provider is applied rather than skipped as unchanged.
        serverMutex.withLock {
            _servers.value = emptyList()
            pingResultsCache.clear()
            _pingResults.value = emptyMap()
            lastServerListVersion = null
            
            logInfo("Cleared existing server list and ping results for new URL", mapOf(
                "old_url" to (currentUrl ?: "none"),
                "new_url" to url
            ))
        }
        
        // The fetch timeout is double the ping timeout, for example 2000 ms for a 1000 ms ping
        // timeout.
        serverListProvider = ServerListProvider(
            baseUrl = url,
            timeout = configuration.pingTimeout * 2,
            skipSslVerification = skipSslVerification
        )
        
        // Fetch immediately if running
        if (isRunning.get()) {
            // Failures are logged only; the update loop retries on its next pass.
            try {
                fetchAndUpdateServerList()
            } catch (e: Exception) {
                logWarn("Failed to fetch server list after URL update: ${e.message}")
            }
        }
    }
    
    /**
     * Fetch servers from the provider and update server list silently in background
     * UI will be updated when next ping test completes
     */
    suspend fun fetchAndUpdateServerList() {
        // This check sits outside the try, so a missing provider surfaces as this message instead
        // of the wrapped one.
        val provider = serverListProvider ?: throw ServerManagerError.UpdateFailed("No server list provider configured")
        
        try {
            val serverListResponse = provider.fetchServerList()
            // An empty remote list is ignored and the current list is kept, because
            // updateServerListSilently would reject it.
            if (serverListResponse.servers.isEmpty()) {
                logWarn("Remote provider returned empty server list")
                return
            }
            
            // Check version change before updating server list
            val newVersion = serverListResponse.version
            val previousVersion = lastServerListVersion
            
            // If version is the same as the last version, skip update
            if (previousVersion != null && previousVersion == newVersion) {
                logInfo("Server list version unchanged, skipping UI update", mapOf(
                    "version" to newVersion,
                    "server_count" to serverListResponse.servers.size
                ))
                return
            }
            
            // Update server list silently in background FIRST
            updateServerListSilently(serverListResponse.servers)
            
            // Update last known version AFTER server list update completes
            lastServerListVersion = newVersion
            
            logInfo("Server list updated from remote provider (UI update deferred to next ping)", mapOf(
                "server_count" to serverListResponse.servers.size,
                "version" to newVersion,
                "previous_version" to (previousVersion ?: "none"),
                "version_changed" to (previousVersion != newVersion)
            ))
        } catch (error: Exception) {
            // Any failure, including a rejected list from updateServerListSilently, is rethrown as
            // UpdateFailed; the version is not recorded, so the next fetch tries again.
            logError("Failed to fetch server list from remote provider", error)
            throw ServerManagerError.UpdateFailed("Failed to fetch server list: ${error.message}")
        }
    }
    
    /**
     * Clear the server list, the cached ping results and the last known list version
     */
    override suspend fun clearServers() {
        logInfo("Clearing server list")
        
        serverMutex.withLock {
            _servers.value = emptyList()
            pingResultsCache.clear()
            _pingResults.value = emptyMap()
            // Reset version so the next fetch is not skipped as unchanged
            lastServerListVersion = null
        }
    }
    
    private suspend fun notifyUpdateCallbacks(servers: List<ServerInfo>) {
        callbackMutex.withLock {
            // The set is copied under the lock and the callbacks run in a separate coroutine, so
            // they run outside callbackMutex and the caller does not wait for them.
            val callbacks = updateCallbacks.toList()
            serviceScope.launch {
                NotifyUpdateCallbacksBlock(callbacks, servers).run { invoke() }
            }
        }
    }
    
    private suspend fun notifyStatusCallbacks(serverId: String, status: ServerStatus) {
        callbackMutex.withLock {
            // Same pattern as the update callbacks: copy the set under the lock, then dispatch
            // asynchronously, so pingServer's serverMutex section never waits on a callback.
            val callbacks = statusCallbacks.toList()
            serviceScope.launch {
                NotifyStatusCallbacksBlock(callbacks, serverId, status).run { invoke() }
            }
        }
    }
    
    /**
     * If the timeout expires, pingAllServers leaves that server out of its results, while
     * pingServer catches the exception and returns -1.
     */
    private suspend fun performPing(server: ServerInfo): PingResult = withContext(Dispatchers.IO) {
        // One timeout covers the block's parallel attempts; if it expires,
        // withTimeout throws out of performPing instead of returning a failed PingResult.
        withTimeout(configuration.pingTimeout) {
            PerformPingBlock(this@ServerManagerImpl, server).run { invoke() }
        }
    }
    
    internal suspend fun resolveHostnameToIP(hostname: String): String? = withContext(Dispatchers.IO) {
        try {
            // Check if it's already an IP address
            if (isValidIPAddress(hostname)) {
                return@withContext hostname
            }
            
            // Use NetworkUtils for hostname resolution with timeout
            return@withContext withTimeout(2000) { // 2 second timeout
                NetworkUtils.resolveHostname(hostname)
            }
        } catch (error: Exception) {
            logWarn("Failed to resolve hostname", mapOf(
                "hostname" to hostname,
                "error" to (error.message ?: "unknown")
            ))
            return@withContext null
        }
    }
    
    private fun isValidIPAddress(str: String): Boolean {
        return NetworkUtils.isValidIPAddress(str)
    }
    
    private suspend fun selectBestAutoServer(): ServerInfo {
        logInfo("Selecting best auto server - total_servers: ${_servers.value.size}")
        
        // Only servers flagged isAuto are eligible; if there are none, this throws even when other
        // servers exist.
        val autoServers = _servers.value.filter { it.isAuto }
        
        if (autoServers.isEmpty()) {
            logInfo("No auto servers found")
            throw ServerManagerError.NoServersAvailable.INSTANCE
        }
        
        val sortedServers = sortServersByLatency(autoServers)
        // The sort puts online servers first, so an offline server is chosen only when no auto
        // server is online.
        val selected = sortedServers.first()
        
        // Ping 0 marks a server without a measured latency; it is still chosen if it sorts first.
        val sel = if (selected.ping == 0) "ping_failed_but_attempting" else "ping_successful"
        logInfo("Selected best auto server - server_id: ${selected.id}, server_name: ${selected.name}, status: ${selected.status.name}, ping: ${selected.ping}, note: $sel")
        
        return selected
    }
    
    private fun sortServersByLatency(servers: List<ServerInfo>): List<ServerInfo> {
        // Online servers first, then by ping (servers without a ping value go last)
        val compareByLatency: (ServerInfo, ServerInfo) -> Int = { first, second ->
            when {
                // Online servers come before all others; within each group servers are ordered by
                // ping. Example: A online ping 0, B offline ping 20, C online ping 50 sorts to C,
                // A, B, because A's missing ping counts as 9999.
                first.status == ServerStatus.Online && second.status != ServerStatus.Online -> -1
                first.status != ServerStatus.Online && second.status == ServerStatus.Online -> 1
                else -> {
                    val firstPing = if (first.ping > 0) first.ping else 9999
                    val secondPing = if (second.ping > 0) second.ping else 9999
                    firstPing.compareTo(secondPing)
                }
            }
        }
        // sortedWith is stable, so servers with equal keys keep their list order.
        return servers.sortedWith(Comparator { o1, o2 -> compareByLatency(o1, o2) })
    }
    
    private fun startPingTask() {
        logInfo("Starting background ping task", mapOf(
            "ping_interval_ms" to configuration.pingInterval,
            "ping_timeout_ms" to configuration.pingTimeout
        ))
        
        pingTask = serviceScope.launch {
            while (isActive && isRunning.get()) {
                try {
                    // With an empty list no ping is sent, and the loop just waits another
                    // pingInterval.
                    if (_servers.value.isNotEmpty()) {
                        logDebug("Starting periodic ping test", mapOf(
                            "server_count" to _servers.value.size
                        ))
                        
                        pingAllServers()
                        
                        // Send ping results to Flutter after the ping test
                        try {
                            // Read from MainActivity's companion on each pass, so results are sent
                            // once a handler is present and skipped with a warning while it is
                            // null.
                            val platformHandler = MainActivity.platformChannelHandler
                            if (platformHandler != null) {
                                // Sends the latency-sorted list, not the raw pingResults map.
                                platformHandler.sendPingResultsEvent(getServers())
                            } else {
                                logWarn("Platform handler not available for periodic ping results")
                            }
                        } catch (e: Exception) {
                            logWarn("Failed to send periodic ping results to Flutter", emptyMap(), e)
                        }
                    }
                    
                    // Wait for next ping interval
                    delay(configuration.pingInterval)
                } catch (error: Exception) {
                    // Also catches PingFailed from pingAllServers, so one failed round does not
                    // end the loop.
                    logError("Ping task error: ${error.message}", error)
                    delay(configuration.pingInterval)
                }
            }
        }
        
        logInfo("Background ping task started successfully")
    }

}
