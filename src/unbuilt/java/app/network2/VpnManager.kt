/*
 * Builds, replaces and closes an Android VPN tun interface from a VpnConfig. applyConfig runs on
 * the IO dispatcher and asks createBuilder for a VpnService.Builder whose routes depend on the
 * routing mode, with applyIpFilterRules supplying the rule-based routes. It then establishes the
 * interface and installs it as the current one under the instance lock. tunInterface and state are
 * shared by every path, and each write to them happens inside synchronized(this). closeInterface
 * ends in INACTIVE, closeInterfaceOnError ends in ERROR, and onEstablishFailed ends in ACTIVE or
 * ERROR depending on whether an older interface survives. asTunBridge only works between a
 * successful applyConfig and the next close.
 */
package app.network2

import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import app.keepalive.ConfigDecryptor
import app.vpn.RouteInfo
import app.vpn.RoutingMode
import app.vpn.VpnConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import routing.Logger2
import java.net.InetAddress

/**
 * One instance owns at most one live tun descriptor at a time for the given VpnService, and builds
 * each new descriptor through that service's Builder.
 */
class VpnManager(private val vpnService: VpnService) {
    // VPN 接口状态（单一真相来源）
    private val state = MutableStateFlow(VpnState.INACTIVE)

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Volatile so that unsynchronized reads, such as the has_interface log in closeInterface, see
     * the latest value. Every assignment still happens under the instance lock.
     */
    @Volatile
    private var tunInterface: ParcelFileDescriptor? = null

    // Track whether current app has been added to VPN disallowed list
    // This enables optimization where app's own sockets bypass VPN routing
    @Volatile
    private var appDisallowed = false

    companion object {
        // 保留地址段
        @JvmField
        val reservedRoutes: List<RouteInfo> = listOf(
            RouteInfo("169.254.0.0", 16, null, null),
            RouteInfo("224.0.0.0", 4, null, null),
            RouteInfo("127.0.0.0", 8, null, null)
        )

        // IPv4 通配路由
        @JvmField
        val ipv4WildcardRoutes: List<RouteInfo> = listOf(RouteInfo("0.0.0.0", 0, null, null))
    }

    // 构建 VPN 接口
    private fun createBuilder(config: VpnConfig): VpnService.Builder {
        return vpnService.Builder().apply {
            setSession("Pelvafen iWAN")
            setMtu(config.mtu)

            addAddress(config.localIp, config.prefixLength)
            Logger2.logInfo(this, "Configured local address: ${config.localIp}/${config.prefixLength}")

            val ipFilterInclusive = config.ipFilterInclusiveRules
            val ipFilterExclusive = config.ipFilterExclusiveRules
            val includedRoutes = config.routes
            val excludedRoutes = config.excludedRoutes
            val dnsRoutes = config.dnsServers

            Logger2.logInfoFields(
                this@VpnManager,
                "Configuring VPN routes",
                mapOf(
                    "included_routes" to includedRoutes.size,
                    "excluded_routes" to excludedRoutes.size,
                    "ipfilter_inclusive" to ipFilterInclusive.size,
                    "ipfilter_exclusive" to ipFilterExclusive.size
                )
            )

            // 只有当IP Filter规则不为空时才启用ipfilter模式
            val hasIpFilterRules = ipFilterInclusive.isNotEmpty() || ipFilterExclusive.isNotEmpty()

            // Each mode installs its routes in its own branch. DNS servers, excluded routes, the
            // disallowed-app entry and blocking mode are added after the when, whatever the mode.
            val effectiveMode = config.routingMode

            when (effectiveMode) {
                // CUSTOM layers the config's own routes on top of an optional IP-filter base.
                // Without filter rules, only the DNS /32 host routes and the custom routes are
                // captured by the tunnel.
                RoutingMode.CUSTOM -> {
                    var dnsRoutesAdded = 0
                    // 基于IP Filter规则的基础路由：如果有IP Filter规则，先应用
                    if (hasIpFilterRules) {
                        // applyIpFilterRules adds the DNS /32 routes itself, so this branch must
                        // not add them again.
                        applyIpFilterRules(this, config)
                        Logger2.logInfoFields(
                            this@VpnManager, "Applied IP filter rules as base routing", mapOf(
                                "inclusive_rules" to ipFilterInclusive.size,
                                "exclusive_rules" to ipFilterExclusive.size,
                                "dns_routes" to dnsRoutes.size
                            )
                        )
                        // Taken from the list size rather than counted, because applyIpFilterRules
                        // does not report how many DNS routes it actually added.
                        dnsRoutesAdded = dnsRoutes.size
                    } else {
                        // 如果没有IP Filter规则，DNS服务器路由仍需添加
                        dnsRoutes.forEach { dnsServer ->
                            try {
                                // Each DNS server gets its own try. A bad address such as a
                                // hostname is logged and skipped instead of aborting the whole
                                // builder.
                                addRoute(dnsServer, 32)
                                dnsRoutesAdded++
                                Logger2.logInfo(
                                    this@VpnManager,
                                    "Added DNS server route in custom mode (no IP filter): $dnsServer/32"
                                )
                            } catch (e: Exception) {
                                Logger2.logWarn(
                                    this@VpnManager,
                                    "Failed to add DNS server route in custom mode: $dnsServer - ${e.message}",
                                    null
                                )
                            }
                        }
                    }

                    // 在IP Filter规则基础上，叠加Custom routes
                    includedRoutes.forEach { route ->
                        if (route.isValid()) {
                            // Routes failing isValid are skipped silently. routes_count in the log
                            // below still reports the full list size, including skipped entries.
                            addRoute(route.destination, route.prefixLength)
                            Logger2.logDebug(this@VpnManager, "Added custom route: ${route.toCidr()}")
                        }
                    }

                    Logger2.logInfoFields(
                        this@VpnManager, "Applied custom routes", mapOf(
                            "routes_count" to includedRoutes.size,
                            "dns_routes" to dnsRoutesAdded,
                            "with_ipfilter_base" to hasIpFilterRules
                        )
                    )
                }

                RoutingMode.IPFILTER -> {
                    if (hasIpFilterRules) {
                        Logger2.logInfoFields(
                            this@VpnManager, "Applying IP filter routing mode", mapOf(
                                "inclusive_rules_to_apply" to ipFilterInclusive.size,
                                "exclusive_rules_to_apply" to ipFilterExclusive.size,
                                "dns_servers_to_add" to dnsRoutes.size
                            )
                        )
                        applyIpFilterRules(this, config)
                        Logger2.logInfoFields(
                            this@VpnManager, "Applied IP filter routing", mapOf(
                                "inclusive_rules" to ipFilterInclusive.size,
                                "exclusive_rules" to ipFilterExclusive.size
                            )
                        )
                    } else {
                        // Fallback to global mode but still respect potential excludes and DNS
                        addRoute("0.0.0.0", 0)
                        Logger2.logWarnFields(
                            this@VpnManager,
                            "IP filter mode selected but no rules available, using global routing",
                            mapOf("fallback_route" to "0.0.0.0/0"),
                            null
                        )
                    }
                }

                RoutingMode.ALL -> {
                    // 全局路由，并为每个DNS服务器添加主机路由
                    addRoute("0.0.0.0", 0)
                    var dnsHostRoutes = 0
                    dnsRoutes.forEach { dnsServer ->
                        try {
                            addRoute(dnsServer, 32)
                            dnsHostRoutes++
                        } catch (e: Exception) {
                            Logger2.logWarn(
                                this@VpnManager,
                                "Failed to add DNS server route in ALL mode: $dnsServer - ${e.message}",
                                null
                            )
                        }
                    }
                    Logger2.logInfoFields(
                        this@VpnManager, "Applied global routing (all traffic through VPN)", mapOf(
                            "route_added" to "0.0.0.0/0",
                            "dns_host_routes" to dnsHostRoutes,
                            "ipfilter_rules_ignored" to (ipFilterInclusive.size + ipFilterExclusive.size)
                        )
                    )
                }
            }

            // 每种模式都要添加DNS服务器
            dnsRoutes.forEach { dnsServer ->
                try {
                    // Registers each server as the tunnel's resolver. This is separate from the
                    // /32 routes above, which only decide where packets to that server go.
                    addDnsServer(dnsServer)
                    Logger2.logDebug(this, "Added DNS server to VPN interface: $dnsServer")
                } catch (e: Exception) {
                    Logger2.logWarn(
                        this,
                        "Failed to add DNS server $dnsServer: ${e.message}",
                        null
                    )
                }
            }

            // Add excluded routes - only API 33+ has excludeRoute(); below that they are logged, not installed
            if (excludedRoutes.isNotEmpty()) {
                // excludeRoute(IpPrefix) exists only on API 33 (TIRAMISU) and above. On older
                // releases each valid entry is counted as skipped rather than installed.
                val apiLevel = Build.VERSION.SDK_INT

                var successCount = 0
                var skipCount = 0
                excludedRoutes.forEach { excludedRoute ->
                    if (!excludedRoute.isValid()) {
                        // Invalid entries are skipped before any API call. For example, on API 34
                        // with three excluded routes of which one is invalid and none throws, the
                        // summary shows successfully_excluded 2 and skipped 1.
                        Logger2.logWarn(this@VpnManager, "Invalid excluded route skipped: ${excludedRoute.toCidr()}", null)
                        skipCount++
                        return@forEach
                    }

                    try {
                        if (apiLevel >= Build.VERSION_CODES.TIRAMISU) {
                            // getByName on a numeric address literal parses it without a lookup. A
                            // malformed prefix makes the IpPrefix constructor throw, and the catch
                            // below counts that as skipped.
                            val inetAddress = java.net.InetAddress.getByName(excludedRoute.destination)
                            val routeAddress = android.net.IpPrefix(inetAddress, excludedRoute.prefixLength)
                            excludeRoute(routeAddress)
                            Logger2.logDebug(this@VpnManager, "Excluded route via API: ${excludedRoute.toCidr()}")
                            successCount++
                        } else {
                            Logger2.logDebug(
                                this@VpnManager,
                                "Excluded route NOT installed (API < 33, no excludeRoute): ${excludedRoute.toCidr()}"
                            )
                            skipCount++
                        }
                    } catch (e: Exception) {
                        Logger2.logWarn(
                            this@VpnManager,
                            "Failed to exclude route ${excludedRoute.toCidr()}: ${e.message}",
                            null
                        )
                        skipCount++
                    }
                }
                // server_exclusions and network_exclusions count over the whole list, including
                // invalid or failed entries. They describe the config, not what was installed.
                Logger2.logInfoFields(
                    this@VpnManager, "Configured excluded routes", mapOf(
                        "api_level" to apiLevel,
                        "total_excluded" to excludedRoutes.size,
                        "successfully_excluded" to successCount,
                        "skipped" to skipCount,
                        "server_exclusions" to excludedRoutes.count { it.prefixLength == 32 },
                        "network_exclusions" to
                                excludedRoutes.count { it.prefixLength < 32 },
                        "method" to if (apiLevel >= Build.VERSION_CODES.TIRAMISU) "excludeRoute_API" else "unsupported_below_api33"
                    )
                )
            } else {
                Logger2.logDebug(this@VpnManager, "No excluded routes to configure")
            }

            // 优化：将当前应用添加到VPN禁用列表，消除socket保护调用的需求
            try {
                // Excluding this app's own package keeps its sockets off the tunnel.
                // addDisallowedApplication throws if the package name cannot be resolved, and the
                // catch records that appDisallowed is false.
                addDisallowedApplication(vpnService.packageName)
                appDisallowed = true
                Logger2.logInfoFields(
                    this@VpnManager, "Added current app to VPN disallowed list", mapOf(
                        "package_name" to vpnService.packageName,
                        "benefit" to "eliminates_need_for_socket_protect_calls",
                        "optimization_enabled" to true,
                        "context" to "vpn_interface_creation"
                    )
                )
            } catch (e: Exception) {
                // Set explicitly so that a value left over from an earlier build cannot claim the
                // exclusion is active.
                appDisallowed = false
                Logger2.logWarnFields(
                    this@VpnManager,
                    "Failed to add current app to disallowed list, will fallback to socket protection",
                    mapOf(
                        "error" to (e.message ?: "unknown"),
                        "fallback" to "socket_protect_method",
                        "optimization_enabled" to false,
                        "context" to "vpn_interface_creation"
                    ),
                    null
                )
            }

            // Reads and writes on the established descriptor will block rather than return
            // immediately when no data is ready.
            setBlocking(true)
        }
    }

    // 重置TUN接口状态的辅助函数
    private fun resetTunInterface(startTime: Long): Map<String, Any> {
        // Only called while the instance lock is held, from closeInterface's finally block, so
        // clearing the descriptor and setting INACTIVE happen as one step for other lock holders.
        val resetStart = System.currentTimeMillis()
        // Only drops the reference. The caller is responsible for having closed the descriptor
        // first.
        tunInterface = null
        resetAppDisallowed() // Reset app disallowed status for next VPN session

        // 重置状态机
        state.value = VpnState.INACTIVE

        val resetDuration = System.currentTimeMillis() - resetStart
        val totalDuration = System.currentTimeMillis() - startTime

        return mapOf(
            "cleanup_duration_ms" to resetDuration,
            "total_duration_ms" to totalDuration,
            "app_disallowed_status_reset" to true
        )
    }

    // 关闭 VPN 接口
    fun closeInterface() {
        // The state and interface are read before the lock is taken, so the first log line may be
        // stale if applyConfig is swapping interfaces at the same moment.
        val totalCloseStart = System.currentTimeMillis()
        val currentState = state.value

        Logger2.logInfoFields(
            this@VpnManager, "Starting VPN interface close", mapOf(
                "start_time" to totalCloseStart,
                "current_state" to currentState.name,
                "has_interface" to (tunInterface != null)
            ),
        )
        val syncAcquisitionStart = System.currentTimeMillis()

        // Shares the lock with applyConfig's swap, so a close cannot interleave with installing a
        // new interface. A wait longer than 10 ms is logged; for example, a 25 ms wait produces
        // the "Synchronized block acquired" entry.
        synchronized(this@VpnManager) {
            val syncAcquisitionTime = System.currentTimeMillis() - syncAcquisitionStart
            if (syncAcquisitionTime > 10) {
                Logger2.logInfoFields(
                    this@VpnManager,
                    "Synchronized block acquired",
                    mapOf("sync_wait_ms" to syncAcquisitionTime)
                )
            }

            try {
                // 状态切换
                val stateUpdateStart = System.currentTimeMillis()
                // DESTROYING is only visible to readers of state while close runs. The finally
                // block always ends in INACTIVE.
                state.value = VpnState.DESTROYING
                val stateUpdateDuration = System.currentTimeMillis() - stateUpdateStart

                // 资源清理
                val closeStart = System.currentTimeMillis()
                // Does nothing when there is no interface. If close throws, the catch logs it and
                // the finally block still clears the reference.
                tunInterface?.close()
                val closeDuration = System.currentTimeMillis() - closeStart

                val totalDuration = System.currentTimeMillis() - totalCloseStart

                Logger2.logInfoFields(
                    this@VpnManager, "VPN interface closed successfully", mapOf(
                        "total_duration_ms" to totalDuration,
                        "sync_wait_ms" to syncAcquisitionTime,
                        "state_update_ms" to stateUpdateDuration,
                        "interface_close_ms" to closeDuration,
                    ),
                )
            } catch (e: Exception) {
                val totalDuration = System.currentTimeMillis() - totalCloseStart
                Logger2.logWarnFields(
                    this@VpnManager, "Error closing VPN interface", mapOf(
                        "error" to (e.message ?: "unknown"),
                        "total_duration_ms" to totalDuration,
                    ), e
                )
            } finally {
                // Runs on success and on failure, so the manager is always reusable after
                // closeInterface, with a null interface, appDisallowed false and state INACTIVE.
                val resetResult = resetTunInterface(totalCloseStart)
                Logger2.logInfoFields(this@VpnManager, "VPN interface cleanup completed", resetResult)
            }
        }
    }

    /**
     * Returns the new descriptor wrapped in a Result instead of throwing. Any exception from
     * building or establishing becomes a failure and triggers onEstablishFailed.
     */
    suspend fun applyConfig(newConfig: VpnConfig): Result<ParcelFileDescriptor> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Builder.establish returns null when the VPN has not been prepared for this app.
                // checkNotNull turns that into an IllegalStateException, which runCatching
                // captures.
                val newInterface = checkNotNull(createBuilder(newConfig).establish())
                // The old interface is closed only after the new one is published and the state is
                // ACTIVE, so tunInterface never points at a closed descriptor during the swap.
                // Close errors on the old one are swallowed.
                synchronized(this@VpnManager) {
                    val previousInterface = tunInterface
                    tunInterface = newInterface
                    state.value = VpnState.ACTIVE
                    if (previousInterface !== newInterface) runCatching { previousInterface?.close() }
                }
                newInterface
            }.onFailure { onEstablishFailed() }
        }


    /**
     * 获取默认的VPN配置
     *
     * @return VpnSettings 带有默认值的VPN配置实例
     */
    fun defaultConfig() =
        VpnSettings().apply {
            vpnIpv4 = "10.0.0.2"
            vpnMtu = 1400
            ipFilterExclusive = ArrayList()
            ipFilterInclusive = ArrayList()
            dnsServers = ArrayList()
            bindaddr = ""
            bindport = 443
            routingMode = RoutingMode.ALL
            customIncludedRoutes = ArrayList() // 默认为空
            customExcludedRoutes = ArrayList() // 默认为空
        }

    /**
     * Apply IP filter rules: inclusive routes, DNS server host routes and exclusive rules
     */
    private fun applyIpFilterRules(builder: VpnService.Builder, config: VpnConfig) {
        // Rules are plain CIDR strings. Entries are split on "/", and anything that does not yield
        // exactly two parts is skipped without a warning or a count.
        val inclusiveRules = config.ipFilterInclusiveRules
        val exclusiveRules = config.ipFilterExclusiveRules
        val dnsRoutes = config.dnsServers

        Logger2.logInfoFields(
            this@VpnManager, "Applying IP filter rules", mapOf(
                "total_rules" to (inclusiveRules.size + exclusiveRules.size),
                "inclusive_rules" to inclusiveRules.size,
                "exclusive_rules" to exclusiveRules.size,
                "note" to "applying_all_rules_without_aggregation"
            )
        )

        var inclusiveCount = 0
        // Progress is logged at the first, every hundredth and the last rule. With 250 rules that
        // means indices 0, 99, 199 and 249, shown as processed 1, 100, 200 and 250.
        inclusiveRules.forEachIndexed { index, rule ->
            try {
                val parts = rule.split("/")
                if (parts.size == 2) {
                    val address = parts[0]
                    val prefixLength = parts[1].toInt()
                    builder.addRoute(address, prefixLength)
                    inclusiveCount++

                    if (index == 0 || (index + 1) % 100 == 0 || index == inclusiveRules.size - 1) {
                        Logger2.logDebugFields(
                            this@VpnManager, "IP filter inclusive rule progress", mapOf(
                                "processed" to index + 1, "total" to inclusiveRules.size
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Logger2.logWarn(
                    this@VpnManager,
                    "Failed to apply IP filter inclusive rule: $rule - ${e.message}",
                    null
                )
            }
        }

        // 添加DNS服务器路由到IP filter模式
        dnsRoutes.forEach { dnsServer ->
            try {
                // DNS host routes are added to inclusiveCount, so inclusive_applied in the summary
                // can exceed total_inclusive. For example, 3 rules plus 2 servers gives 5.
                builder.addRoute(dnsServer, 32)
                inclusiveCount++
                Logger2.logInfo(
                    this@VpnManager,
                    "Added DNS server to IP filter inclusive rules: $dnsServer/32"
                )
            } catch (e: Exception) {
                Logger2.logWarn(
                    this@VpnManager,
                    "Failed to add DNS server to IP filter inclusive rules: $dnsServer - ${e.message}",
                    null
                )
            }
        }

        // 排他规则：失败时跳过该规则继续
        var exclusiveCount = 0
        // Exclusive rules are handled in the same way as inclusive ones, but each one is installed
        // through excludeRoute only on API 33 and above.
        exclusiveRules.forEachIndexed { index, rule ->
            try {
                val parts = rule.split("/")
                if (parts.size == 2) {
                    val address = parts[0]
                    val prefixLength = parts[1].toInt()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val inetAddress = java.net.InetAddress.getByName(address)
                        val routeAddress = android.net.IpPrefix(inetAddress, prefixLength)
                        builder.excludeRoute(routeAddress)
                        exclusiveCount++

                        if (index == 0 || (index + 1) % 100 == 0 || index == exclusiveRules.size - 1) {
                            Logger2.logDebugFields(
                                this@VpnManager, "IP filter exclusive rule progress", mapOf(
                                    "processed" to index + 1, "total" to exclusiveRules.size
                                )
                            )
                        }
                    } else {
                        // Below API 33 the rule is counted as applied, yet the builder receives no
                        // call for it. Only the log entries record it.
                        exclusiveCount++

                        if (index < 5 || index >= exclusiveRules.size - 5) {
                            // Only the first five and last five indices are logged. With 12 rules
                            // that means 0 to 4 and 7 to 11, plus the marker at index 5. With 8
                            // rules every index qualifies, so index 5 takes this branch and the
                            // marker never appears.
                            Logger2.logDebug(
                                this@VpnManager,
                                "Applied IP filter exclusive rule [$index] (socket protection): $rule"
                            )
                        } else if (index == 5) {
                            Logger2.logDebug(
                                this@VpnManager,
                                "... (logging only first 5 and last 5 exclusive rules)"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Logger2.logWarn(
                    this@VpnManager,
                    "Failed to apply IP filter exclusive rule: $rule - ${e.message}",
                    null
                )
            }
        }

        // The summary is logged only when something was counted. With no rules and no DNS servers,
        // nothing is logged after the initial entry.
        if (inclusiveCount > 0 || exclusiveCount > 0) {
            Logger2.logInfoFields(
                this@VpnManager, "Applied IP filter rules", mapOf(
                    "inclusive_applied" to inclusiveCount,
                    "exclusive_applied" to exclusiveCount,
                    "total_inclusive" to inclusiveRules.size,
                    "total_exclusive" to exclusiveRules.size,
                    "dns_servers_added" to dnsRoutes.size,
                    "dns_servers" to dnsRoutes.joinToString(",")
                )
            )

            if (inclusiveRules.isNotEmpty()) {
                Logger2.logDebugFields(
                    this@VpnManager,
                    "IP filter inclusive rules applied successfully",
                    mapOf("total_rules" to inclusiveRules.size, "applied_count" to inclusiveCount)
                )
            }
        }
    }

    /**
     * Returns a thread-safe bridge to the current VPN file descriptor.
     */
    fun asTunBridge(): ConfigDecryptor {
        // Takes a snapshot of the current descriptor under the lock. The returned bridge keeps
        // that descriptor and does not follow later swaps by applyConfig.
        val fd = synchronized(this) { tunInterface }
        // Throws IllegalStateException before applyConfig has succeeded, or after closeInterface
        // or an error cleanup has cleared the interface.
        check(fd != null) { "asTunBridge called with no active VPN interface" }
        return ConfigDecryptor(fd)
    }

    /**
     * Close interface with an error state: attempt to close and mark state as ERROR.
     */
    private fun closeInterfaceOnError() {
        // The lock is reentrant, so this can be called from onEstablishFailed while it already
        // holds the lock.
        synchronized(this) {
            try {
                tunInterface?.close()
            } catch (e: Exception) {
                Logger2.logWarn(this, "Error during cleanup: ${e.message}", e)
            } finally {
                // Runs even when close throws, so the ERROR state is always paired with a null
                // interface and appDisallowed false.
                tunInterface = null
                resetAppDisallowed()
                state.value = VpnState.ERROR
                Logger2.logDebug(this, "Cleanup on error completed with app disallowed status reset")
            }
        }
    }

    /**
     * Reset the app disallowed status to allow proper VPN service restart.
     * This ensures that when VPN stops to start again, the disallowed app status is properly reset.
     */
    private fun resetAppDisallowed() {
        // Only clears the flag for the next build. Nothing in this code removes the package from
        // an interface that has already been built.
        appDisallowed = false
        Logger2.logDebug(this, "Reset app disallowed status for next VPN session")
    }

    /**
     * Chooses the outcome of a failed applyConfig. A working older interface is kept and reported
     * as ACTIVE; otherwise the manager moves to ERROR and closeInterfaceOnError clears everything.
     */
    private fun onEstablishFailed() {
        synchronized(this) {
            // A non-null value here is the previous interface, because applyConfig replaces
            // tunInterface only after establish has succeeded.
            if (tunInterface != null) {
                // 保留现有接口
                state.value = VpnState.ACTIVE
                Logger2.logWarn(this, "VPN interface establish failed; preserved existing active interface", null)
            } else {
                // Set before the cleanup call, which also ends in ERROR after closing and clearing
                // any descriptor.
                state.value = VpnState.ERROR
                closeInterfaceOnError()
            }
        }
    }
}
