/*
 * Keeps an in-memory server list with per-server ping and packet-loss maps, and exposes each as a
 * read-only state flow. A configured provider fetches the list; refreshServerList skips a version
 * it already holds and passes new lists to updateServerListSilently, which validates the entries,
 * carries earlier ping values over, replaces the list, clears the ping maps and then resolves IPs
 * in the background. Ping results arrive either from pingAllServers, a concurrent batch written
 * back once, or from pingServer, a single entry that notifies subscribers when its status changes.
 * Both replace each changed entry with a fresh copy under mutex so the list flow emits.
 * startServerManager launches two background jobs and stopServerManager cancels and joins them,
 * while setServerListUrl swaps the provider and refreshes at once only while running.
 */
package app.tunnel

import android.content.Context
import app.server.PingResult
import app.server.SelectionMode
import app.server.ServerConfig
import app.server.ServerInfo
import app.server.ServerStatus
import com.pelvafen.client.connection.models.ServerManagerError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import routing.Logger2
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * serverSelectionListener is added to subscribers in init, so it receives the status changes that
 * pingServer reports; context is accepted but not kept as a property.
 */
class ServerManager(
    context: Context,
    serverSelectionListener: ServerServiceListener,
    private val listener: ServerServiceListener,
    private val scope: CoroutineScope
) {

    // 配置
    private val config = ServerConfig.DEFAULT
    private val logger = LogSink

    // 状态管理
    private val _serverList = MutableStateFlow<List<ServerInfo>>(emptyList())
    /**
     * Every write to _serverList in this class happens inside mutex, so read-modify-write cycles
     * on the list never interleave with each other.
     */
    val serverList: kotlinx.coroutines.flow.StateFlow<List<ServerInfo>> = _serverList.asStateFlow()

    /**
     * 服务器 ID 到 ping 值的映射
     */
    private val _pingTimes = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * pingAllServers replaces the whole map with one batch, pingServer merges a single entry, and
     * clearing the list, changing the URL or applying a new list empties it.
     */
    val pingTimes: kotlinx.coroutines.flow.StateFlow<Map<String, Int>> = _pingTimes.asStateFlow()

    /**
     * Keyed by serverId like _pingTimes and updated at the same points, so the two maps describe
     * the same set of servers.
     */
    private val _packetLossCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val packetLossCounts: kotlinx.coroutines.flow.StateFlow<Map<String, Int>> = _packetLossCounts.asStateFlow()

    /**
     * Public and mutable so callers can set it directly; selectBestServer reads it only in Manual
     * mode.
     */
    val selectedServer = MutableStateFlow<ServerInfo?>(null)

    /**
     * Starts in Auto, so selectBestServer ignores selectedServer until the mode is switched to
     * Manual.
     */
    val selectionMode = MutableStateFlow(SelectionMode.Auto)

    // Job 管理
    private var updateJob: Job? = null
    /**
     * Both jobs are assigned by startServerManager and cancelled and then joined by
     * stopServerManager; they are not reset to null afterwards, and a later start overwrites them.
     */
    private var pingJob: Job? = null

    // 同步组件 - 线程安全状态管理
    private val running = AtomicBoolean(false)
    /**
     * Guards the list together with the ping cache, maps and version, so that a batch write-back
     * and a list replacement cannot overlap.
     */
    private val mutex = Mutex()
    private val pingLimiter = Semaphore(config.maxConcurrentPings)
    /**
     * Hostname-to-IP cache that only resolveServerIp fills, and only with successful results;
     * getCachedServerIps reads it using each server's nameEn as the key.
     */
    private val resolvedIps = ConcurrentHashMap<String, String>()
    /**
     * A plain set that is not thread-safe; notifySubscribers copies it under resolveMutex before
     * iterating.
     */
    private val subscribers = mutableSetOf<ServerServiceListener>()
    /**
     * Used only by notifySubscribers to take the subscriber snapshot; it is acquired while mutex
     * is already held, so the lock order is mutex first, then resolveMutex.
     */
    private val resolveMutex = Mutex()

    // Ping 结果缓存
    private val pingResultsById = ConcurrentHashMap<String, PingResult>()

    // 服务器列表提供者
    private var serverListProvider: ServerListProvider? = null

    // 服务器列表版本追踪（版本未变时跳过更新）
    @Volatile private var currentVersion: String? = null

    /**
     * Logs the ping settings taken from ServerConfig.DEFAULT and registers the selection listener
     * as the first subscriber.
     */
    init {
        Logger2.info(this, "ServerManager initialized", mapOf(
            "ping_timeout" to config.pingTimeoutMs,
            "ping_packet_timeout_ms" to config.pingPacketTimeoutMs,
            "ping_interval" to config.pingIntervalMs,
            "max_concurrent_pings" to config.maxConcurrentPings
        ))
        subscribers.add(serverSelectionListener)
    }

    // MARK: - Public API

    /**
     * 清除服务器列表及所有相关状态
     *
     * 效果：
     * - 清除当前服务器列表和 ping 结果
     * - 清除内存中的列表版本
     */
    suspend fun clearServerList() {
        // Leaves the provider and resolvedIps untouched; with currentVersion reset to null, the
        // next refresh always applies its result.
        Logger2.info(this, "Clearing server list")

        mutex.withLock {
            // 清除所有状态集合
            _serverList.value = emptyList()
            pingResultsById.clear()
            _pingTimes.value = emptyMap()
            _packetLossCounts.value = emptyMap()

            // 清除版本追踪
            currentVersion = null
        }

    }

    /**
     * 从远程服务器刷新服务器列表
     *
     * 通过已配置的服务器列表提供者获取服务器列表。
     */
    @Throws(ServerManagerError.UpdateFailed::class)
    suspend fun refreshServerList() {
        // Read into a local once, so a concurrent setServerListUrl that swaps the provider cannot
        // change which provider this call uses.
        val provider = serverListProvider
        if (provider == null) {
            // Thrown before the try block, so this error reaches the caller directly, without the
            // logging and rewrapping below.
            throw ServerManagerError.UpdateFailed("No server list provider configured")
        }

        try {
            val result = withContext(Dispatchers.IO) {
                provider.fetch()
            }

            // An empty fetch keeps the current list and version and returns without an error.
            if (result.servers.isEmpty()) {
                Logger2.warn(this, "Remote provider returned empty server list", null)
                return
            }

            // 基于版本的更新跳过
            // 如果服务器返回的版本与我们当前拥有的相同，跳过 UI 更新
            val newVersion = result.version
            val prevVersion = currentVersion

            // A null previous version, as after the first load, a clear or a URL change, always
            // applies. Example: previous "v3" and new "v3" skips the update; previous null and new
            // "v3" applies it.
            if (prevVersion != null && prevVersion == newVersion) {
                Logger2.info(this, "Server list version unchanged, skipping UI update", mapOf(
                    "version" to newVersion,
                    "server_count" to result.servers.size
                ))
                return
            }

            // 版本确实改变了 - 更新列表和版本
            updateServerListSilently(result.servers)

            // Recorded only after updateServerListSilently returns; if that call throws, the old
            // version stays, so the next refresh with the same version is not skipped.
            currentVersion = newVersion

            Logger2.info(this, "Server list updated from remote provider (UI update deferred to next ping)", mapOf(
                "server_count" to result.servers.size,
                "version" to newVersion,
                "previous_version" to (prevVersion ?: "none"),
                "version_changed" to (prevVersion != newVersion)
            ))

        } catch (e: Exception) {
            Logger2.error(this, "Failed to fetch server list from remote provider", e)
            // Also catches the UpdateFailed thrown by updateServerListSilently and wraps it again,
            // so its message appears nested inside this one.
            throw ServerManagerError.UpdateFailed("Failed to fetch server list: ${e.message}")
        }
    }

    /**
     * 获取所有服务器的缓存 IP 地址
     *
     * 从缓存中已解析的 IP 返回 IP 地址列表。
     */
    fun getCachedServerIps(): List<String> {
        // A set collapses servers that share an address; for example, three servers whose cached
        // IPs are two distinct values give two entries. Servers not yet resolved are left out.
        val ips = mutableSetOf<String>()

        for (server in _serverList.value) {
            val cachedIp = resolvedIps[server.nameEn]
            if (cachedIp != null) {
                ips.add(cachedIp)
            }
        }

        Logger2.debug(this, "Retrieved cached server IPs", mapOf(
            "server_count" to _serverList.value.size,
            "cached_ip_count" to ips.size
        ))

        return ips.toList()
    }

    /**
     * 获取按 ID 排序的所有服务器
     */
    fun getSortedServers(): List<ServerInfo> {
        // Returns a sorted copy; the stored list and its flow keep their own order.
        return _serverList.value.sortedWith(ServerIdComparator)
    }

    /**
     * 并发 ping 所有服务器
     *
     * 所有 ping 完成后更新服务器列表以及 _pingTimes 和 _packetLossCounts 流。
     * 单个 ping 失败时跳过该服务器。
     */
    @Throws(ServerManagerError.PingFailed::class)
    suspend fun pingAllServers(): Map<String, Int> {
        // A snapshot: servers added after this point are not pinged in this batch.
        val servers = _serverList.value
        if (servers.isEmpty()) {
            Logger2.warn(this, "No servers available for ping testing", null)
            return emptyMap()
        }

        Logger2.info(this, "Starting ping test for all servers - server_count: ${servers.size}")

        val results = mutableMapOf<String, Int>()

        try {
            // 通过任务单独 ping 每个服务器（独立结果）
            val deferredResults = servers.map { server ->
                scope.async(Dispatchers.IO) {
                    // Each server gets its own coroutine on IO; the result is a Triple of
                    // serverId, the millisecond value and the full PingResult.
                    pingServerEntry(server)
                }
            }

            // 等待所有 ping 完成并收集结果（失败的 ping 被跳过）
            val pingResults = ArrayList<Triple<String, Int, PingResult>>()
            // Awaited one by one in list order; a deferred that throws is skipped, so one failed
            // server does not drop the results of the others.
            for (deferred in deferredResults) {
                try {
                    pingResults.add(deferred.await())
                } catch (e: Exception) {
                    continue
                }
            }

            // 使用锁安全更新服务器列表
            mutex.withLock {
                // Re-reads the list under the lock instead of using the snapshot, so a list
                // replaced while pings ran is not overwritten; results for servers no longer
                // present find index -1 and are ignored.
                val list = _serverList.value.toMutableList()

                // 更新此批次中 ping 的每个服务器
                for ((serverId, _, pingResult) in pingResults) {
                    val index = list.indexOfFirst { it.serverId == serverId }
                    if (index >= 0) {
                        // The entry is replaced by a fresh copy before the result is applied, so the
                        // new list differs from the old value and the state flow emits it.
                        list[index] = list[index].freshCopy()
                        list[index].applyPingResult(pingResult)
                    }
                }

                // 写回服务器列表
                _serverList.value = list
            }

            // 填充返回的结果 Map
            for ((serverId, pingMs, _) in pingResults) {
                // Filled from every collected result, including servers that have left the list
                // since the ping started.
                results[serverId] = pingMs
            }

            // 更新基于 Map 的状态
            _pingTimes.value = results

            // The ping and packet-loss maps are replaced whole, so a server whose ping threw
            // disappears from both maps instead of keeping its old value.
            val packetLossResults = mutableMapOf<String, Int>()
            for ((serverId, _, pingResult) in pingResults) {
                packetLossResults[serverId] = pingResult.packetLoss
            }
            _packetLossCounts.value = packetLossResults

            // 统计 ping 成功的服务器数
            val reachableCount = results.values.count { it > 0 }

            // The returned map is the same instance just published in _pingTimes.
            return results

        } catch (e: Exception) {
            Logger2.error(this, "Ping test failed unexpectedly: ${e.message}", e)
            // Only errors outside the per-server awaits reach this point, because individual ping
            // failures were already skipped.
            throw ServerManagerError.PingFailed("Ping test failed unexpectedly: ${e.message}")
        }
    }

    /**
     * 按主机和端口 ping 服务器，返回延迟（成功时至少为 1，失败时为 0）
     */
    suspend fun pingLatency(host: String, port: Int): Int {
        // A null from pingHost means the probe threw, and it is reported as 0, the same as an
        // unsuccessful probe.
        val result = pingHost(host, port) ?: return 0
        // The floor of 1 keeps a success apart from a failure: a successful probe with latency 0
        // returns 1, and a failed one returns 0.
        return if (result.success) max(1, result.latencyMs) else 0
    }

    /**
     * 按主机和端口 ping 服务器，返回 packetLoss 值（成功时至少为 1，失败时为 0）
     */
    suspend fun pingJitter(host: String, port: Int): Int {
        val result = pingHost(host, port) ?: return 0
        // Same floor applied to packetLoss: a successful probe with loss 0 returns 1, loss 3
        // returns 3, and a failure returns 0.
        return if (result.success) max(1, result.packetLoss) else 0
    }

    /**
     * 按主机和端口 ping
     *
     * 为主机和端口创建临时 ServerInfo 并 ping；失败时返回 null。
     */
    suspend fun pingHost(host: String, port: Int): PingResult? {
        try {
            // The temporary entry is never added to the list, so no state flow changes; host "h"
            // with port 443 gets the id "_pinghost_h_443".
            val pingServer = ServerInfo(
                serverId = "_pinghost_${host}_$port",
                name = host,
                serverName = host,
                nameEn = host,
                serverPort = port
            )

            return withContext(Dispatchers.IO) {
                probeServer(pingServer)
            }

        } catch (e: Exception) {
            Logger2.warn(this, "pingHost failed", mapOf("host" to host, "port" to port), e)
            // Every exception becomes null, which pingLatency and pingJitter turn into 0.
            return null
        }
    }

    /**
     * ping 单个服务器
     *
     * 将结果应用到列表中的服务器条目，状态变化时通知订阅者，
     * 并更新 ping 结果缓存。失败时返回 -1。
     */
    suspend fun pingServer(server: ServerInfo): Int {
        try {
            // The probe runs before the lock is taken, so a slow network call does not block other
            // writers of the list.
            val pingResult = withContext(Dispatchers.IO) {
                probeServer(server)
            }

            // Apply the result to the stored server entry.
            mutex.withLock {
                val list = _serverList.value.toMutableList()
                val index = list.indexOfFirst { it.serverId == server.serverId }
                if (index >= 0) {
                    // Captured before the copy and apply, so the comparison below sees the old
                    // status and the new one.
                    val previousStatus = list[index].status
                    list[index] = list[index].freshCopy()
                    list[index].applyPingResult(pingResult)
                    // Written only when the server is still in the list; the cache and the maps
                    // below are updated either way.
                    _serverList.value = list

                    // Notify subscribers when the status changed.
                    if (previousStatus != list[index].status) {
                        // Called while mutex is held, which is why notifySubscribers launches the
                        // callbacks instead of running them in place.
                        notifySubscribers(server.serverId, list[index].status)
                    }
                }
            }

            // Cache the result and update the ping and packet-loss maps
            pingResultsById[server.serverId] = pingResult
            // Stores latencyMs even for an unsuccessful probe, unlike the return value, which
            // becomes -1 in that case.
            val updatedTimes = _pingTimes.value.toMutableMap()
            updatedTimes[server.serverId] = pingResult.latencyMs
            _pingTimes.value = updatedTimes

            val updatedPacketLoss = _packetLossCounts.value.toMutableMap()
            updatedPacketLoss[server.serverId] = pingResult.packetLoss
            _packetLossCounts.value = updatedPacketLoss

            // Return primary ping value
            return if (pingResult.success) pingResult.latencyMs else -1

        } catch (e: Exception) {
            // Any exception, including one from the probe itself, gives the same -1 as an
            // unsuccessful probe.
            return -1
        }
    }

    /**
     * 通知所有订阅者服务器状态变化
     */
    private suspend fun notifySubscribers(serverId: String, status: ServerStatus) {
        // The copy is taken under the lock, so subscribers added or removed later do not affect
        // this round.
        resolveMutex.withLock {
            val currentSubscribers = subscribers.toList()
            // The callbacks run in a new coroutine, so the caller does not wait on listeners while
            // it holds both locks; subscribers are called one after another in snapshot order.
            scope.launch {
                for (subscriber in currentSubscribers) {
                    subscriber.onServerStatusChanged(serverId, status)
                }
            }
        }
    }

    /**
     * 将服务器主机名解析为 IP 地址
     *
     * 已缓存以避免重复 DNS 查找。
     */
    suspend fun resolveServerIp(hostname: String): String? {
        // 首先检查缓存
        resolvedIps[hostname]?.let { return it }

        // 阻塞 DNS 解析必须离开主线程。
        val resolvedIp = withContext(Dispatchers.IO) {
            // A null result is not cached, so a later call for the same hostname tries resolving
            // again.
            resolveHostnameToIp(hostname)
        }

        if (resolvedIp != null) {
            resolvedIps[hostname] = resolvedIp
        }

        return resolvedIp
    }


    /**
     * 根据当前选择模式选择最佳服务器
     *
     * - Auto 模式：从自动服务器中按排序选择第一个（忽略用户选择）
     * - Manual 模式：使用用户显式选择的服务器
     */
    @Throws(ServerManagerError.NoServersAvailable::class)
    suspend fun selectBestServer(): ServerInfo? {
        // Read once, so the mode and the list stay consistent for the rest of this call even if
        // they change concurrently.
        val servers = _serverList.value
        val mode = selectionMode.value

        Logger2.info(this, "Selecting best server - servers_count: ${servers.size}, selection_mode: ${mode.name}")

        if (servers.isEmpty()) {
            Logger2.error(this, "No servers available for selection", null)
            // Thrown in both modes when the list is empty, before the mode is looked at.
            throw ServerManagerError.NoServersAvailable
        }

        val bestServer: ServerInfo? = when (mode) {
            SelectionMode.Auto -> {
                Logger2.info(this, "Selecting best auto server - total_servers: ${servers.size}")

                // Auto mode: select best among auto servers (ignore selectedServer)
                val autoServers = servers.filter { it.isAuto }
                if (autoServers.isEmpty()) {
                    Logger2.info(this, "No auto servers found")
                    // Reached when the list is not empty but no entry has isAuto set.
                    throw ServerManagerError.NoServersAvailable
                }

                // 对自动服务器排序并取第一个
                val sorted = autoServers.sortedWith(ServerIdComparator)
                val chosen = sorted.first()

                val statusDescription = chosen.status.name
                // A ping of 0 only changes the log note; the server is still returned.
                val pingAction = if (chosen.ping == 0) "ping_failed_but_attempting" else "ping_successful"

                Logger2.info(this, "Selected best auto server - server_id: ${chosen.serverId}, server_name: ${chosen.name}, status: $statusDescription, ping: ${chosen.ping}, note: $pingAction")

                chosen
            }
            SelectionMode.Manual -> {
                // Returns whatever was set, without checking it against the current list, and may
                // be null when nothing is selected.
                selectedServer.value
            }
        }

        if (bestServer != null) {
            Logger2.info(this, "Best server selected - mode: ${mode.name}, server_id: ${bestServer.serverId}, server_name: ${bestServer.name}, ping: ${bestServer.ping}, status: ${bestServer.status.name}")
        }

        return bestServer
    }


    /**
     * 设置服务器列表 URL（用户输入）
     *
     * 创建新的服务器列表提供者；若服务器管理器正在运行则立即刷新。
     */
    suspend fun setServerListUrl(url: String, skipSslVerification: Boolean = false) {
        Logger2.info(this, "Setting server list URL", mapOf("url" to url, "skip_ssl_verification" to skipSslVerification))

        // Check if URL is already the same as current provider URL
        val existingProvider = serverListProvider
        val existingUrl = existingProvider?.baseUrl
        // The skip needs both a matching URL and a non-empty list, so the same URL with an empty
        // list rebuilds the provider; a changed skipSslVerification with the same URL and a loaded
        // list is not applied.
        if (existingUrl == url && _serverList.value.isNotEmpty()) {
            Logger2.info(this, "Server list URL is the same as current URL, skipping update", mapOf("url" to url))
            return
        }

        // Clear old server list and ping results before overwriting URL
        mutex.withLock {
            // Cleared before the new provider is assigned, so no data from the old URL remains
            // once the provider changes.
            _serverList.value = emptyList()
            pingResultsById.clear()
            _pingTimes.value = emptyMap()
            _packetLossCounts.value = emptyMap()

            // Reset version when URL changes
            currentVersion = null

            Logger2.info(this, "Cleared existing server list and ping results for new URL", mapOf(
                "old_url" to (existingUrl ?: "none"),
                "new_url" to url
            ))
        }

        // 创建新的提供者（无论是否运行都接受 URL）
        // 连接超时是 ping 超时的两倍
        serverListProvider = ServerListProvider(
            baseUrl = url,
            connectTimeout = config.pingTimeoutMs * 2,
            skipSslVerification = skipSslVerification
        )

        // 如果服务器管理器已运行，立即同步
        if (running.get()) {
            // Refresh errors are logged and swallowed here, so the list stays empty until a later
            // refresh succeeds.
            try {
                refreshServerList()
            } catch (e: Exception) {
                Logger2.warn(this, "Failed to fetch server list after URL update: ${e.message}", null)
            }
        }
    }

    /**
     * Not a suspend function; the getAndSet makes a second call a logged no-op until
     * stopServerManager has run.
     */
    fun startServerManager() {
        if (running.getAndSet(true)) {
            Logger2.warn(this, "Server manager already running", null)
            return
        }

        Logger2.info(this, "Starting server manager", mapOf(
            "configuration" to mapOf(
                "ping_interval_ms" to config.pingIntervalMs,
                "ping_timeout_ms" to config.pingTimeoutMs,
                "ping_packet_timeout_ms" to config.pingPacketTimeoutMs,
                "update_interval_ms" to config.updateIntervalMs,
                "max_concurrent_pings" to config.maxConcurrentPings
            )
        ))

        try {
            // 启动长期运行的后台任务
            Logger2.info(this, "Starting background update task")
            // runServerListUpdates runs in its own job on the caller's scope, so cancelling that
            // scope also ends it.
            updateJob = scope.launch {
                runServerListUpdates()
            }

            Logger2.info(this, "Starting background ping task")
            startPingTask()

            Logger2.info(this, "Server manager started successfully - background tasks are now running")

        } catch (e: Exception) {
            // Resets the flag so that a later start can try again.
            running.set(false)
            Logger2.error(this, "Failed to start server manager", e)
            throw ServerManagerError.UpdateFailed("Failed to start server manager: ${e.message}")
        }
    }

    /**
     * 启动定期 ping 的后台任务
     */
    private fun startPingTask() {
        Logger2.info(this, "Starting background ping task", mapOf(
            "ping_interval_ms" to config.pingIntervalMs,
            "ping_timeout_ms" to config.pingTimeoutMs
        ))

        // Kept in pingJob so stopServerManager can cancel and join it.
        pingJob = scope.launch {
            runPeriodicPings()
        }

        Logger2.info(this, "Background ping task started successfully")
    }

    /**
     * getAndSet(false) lets only the first of several concurrent stops go on to cancel the jobs.
     */
    suspend fun stopServerManager() {
        if (!running.getAndSet(false)) {
            Logger2.warn(this, "Server manager already stopped", null)
            return
        }

        Logger2.info(this, "Stopping server manager")

        try {
            // Both jobs are cancelled before either is joined, so they wind down together instead
            // of one after the other.
            updateJob?.cancel()
            pingJob?.cancel()

            // After the joins neither loop is running; the list and the ping and packet-loss maps
            // are kept, and only the result cache is cleared below.
            updateJob?.join()
            pingJob?.join()

            // Clear stored ping results on stop
            pingResultsById.clear()

            Logger2.info(this, "Server manager stopped successfully")

        } catch (e: Exception) {
            Logger2.error(this, "Error stopping server manager: ${e.message}", e)
        }
    }

    // MARK: - Private Implementation

    /**
     * 静默更新服务器列表：校验新列表、保留旧的 ping 值并替换当前列表，
     * 然后在后台批量解析服务器 IP
     */
    @Throws(ServerManagerError.UpdateFailed::class)
    private suspend fun updateServerListSilently(newServers: ArrayList<ServerInfo>) {
        // refreshServerList already returns early on an empty fetch, so this check matters only
        // for input that gets past that.
        if (newServers.isEmpty()) {
            throw ServerManagerError.UpdateFailed("Empty server list provided")
        }

        Logger2.info(this, "Updating server list silently - new_count: ${newServers.size}, old_count: ${_serverList.value.size}")

        try {
            mutex.withLock {
                // Validate configurations before accepting
                val validServers = newServers.filter { server ->
                    server.serverId.isNotBlank() &&
                    server.name.isNotBlank() &&
                    server.serverName.isNotBlank() &&
                    server.nameEn.isNotBlank() &&
                    server.serverPort in 1..65535
                }

                // Invalid entries are dropped with only a warning; if every entry fails, the list
                // becomes empty and no error is thrown.
                if (validServers.size != newServers.size) {
                    Logger2.warn(this, "Some servers failed validation - total: ${newServers.size}, valid: ${validServers.size}", null)
                }

                val prevServers = _serverList.value

                // Seed ping results from previous list to avoid UI jitter during silent refresh.
                if (prevServers.isNotEmpty()) {
                    // Seeds only from old entries with a positive ping or pingUs, keyed by
                    // serverId.
                    val prevPing: MutableMap<String, PingSample> = mutableMapOf()
                    for (prevServer in prevServers) {
                        if (prevServer.ping > 0 || prevServer.pingUs > 0) {
                            prevPing[prevServer.serverId] = PingSample(
                                ping = prevServer.ping,
                                pingUs = prevServer.pingUs
                            )
                        }
                    }

                    if (prevPing.isNotEmpty()) {
                        var preservedCount = 0
                        for (server in validServers) {
                            // Matching is by serverId, so servers that are new to the list receive
                            // no seed.
                            val seed = prevPing[server.serverId] ?: continue
                            var changed = false
                            // Only non-positive values are filled, and the ServerInfo objects from
                            // newServers are changed in place. Example: old ping 42 with new ping
                            // 0 becomes 42, while a new ping of 15 stays 15.
                            if (server.ping <= 0 && seed.ping > 0) {
                                server.ping = seed.ping
                                changed = true
                            }
                            if (server.pingUs <= 0 && seed.pingUs > 0) {
                                server.pingUs = seed.pingUs
                                changed = true
                            }
                            if (changed) preservedCount++
                        }

                        if (preservedCount > 0) {
                            Logger2.info(this, "Preserved ping values from old server list - preserved_count: $preservedCount")
                        }
                    }
                }

                _serverList.value = validServers

                // Clear old ping results since server list changed
                pingResultsById.clear()
                // The maps are emptied even though the list keeps its seeded ping values, so
                // pingTimes stays empty until the next ping while the list still shows the old
                // numbers.
                _pingTimes.value = emptyMap()
                _packetLossCounts.value = emptyMap()

                Logger2.info(this, "Server list updated silently - server_count: ${validServers.size}")
            }

            // Resolve server IPs in the background.
            Logger2.info(this, "Starting batch IP resolution for server list", mapOf("server_count" to newServers.size))
            // Runs after the lock is released and resolves every entry of newServers, including
            // those filtered out by validation.
            scope.launch {
                resolveServerIpsBatch(newServers)
            }

        } catch (e: Exception) {
            Logger2.error(this, "Failed to update server list silently: ${e.message}", e)
            // Covers errors from the locked block; failures inside the launched resolution happen
            // later in their own coroutine and never reach this catch.
            throw ServerManagerError.UpdateFailed("Failed to update server list: ${e.message}")
        }
    }

}

/** A new ServerInfo with the same values, so that a changed entry makes a list that differs. */
private fun ServerInfo.freshCopy() =
    ServerInfo(serverId, name, nameEn, serverName, serverPort, isAuto, ping, pingUs, status, lastCheck, ip, salt)
