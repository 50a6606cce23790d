package com.pelvafen.client.platform

import android.content.Context
import android.net.IpPrefix
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.network.NetworkUtils
import com.pelvafen.client.platform.models.RouteInfo
import com.pelvafen.client.platform.models.RoutingMode
import com.pelvafen.client.platform.models.VPNConfig
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * VPN Interface Manager
 *
 * Manages VPN interface lifecycle including creation, configuration, and cleanup.
 */
class VPNInterfaceManager(private val vpnService: VpnService) {

    companion object {
        // VPN Interface Configuration
        private const val CREATE_TIMEOUT_MS = 30_000L
        private const val DESTROY_TIMEOUT_MS = 10_000L
        private const val REBUILD_TIMEOUT_MS = 45_000L

        // Default values
        private const val DEFAULT_MTU = 1400
        private const val DEFAULT_PREFIX_LENGTH = 32
        private const val DEFAULT_LOCAL_IP = "10.0.0.2"
        private const val DEFAULT_SERVER_PORT = 443

        // Retry configuration
        private const val MAX_RETRY_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 2000L

        // Local networks that should always be excluded
        private val LOCAL_NETWORK_EXCLUSIONS = listOf(
            RouteInfo("169.254.0.0", 16), // Link-local
            RouteInfo("224.0.0.0", 4),    // Multicast
            RouteInfo("127.0.0.0", 8)      // Loopback
        )

        // Global routing configuration (route all traffic)
        private val GLOBAL_ROUTES = listOf(
            RouteInfo("0.0.0.0", 0) // Route all traffic
        )
    }

    // Interface state
    private val _interfaceState = MutableStateFlow(VPNInterfaceState.INACTIVE)
    val interfaceState: StateFlow<VPNInterfaceState> = _interfaceState.asStateFlow()

    // Current interface and configuration
    @Volatile
    private var currentInterface: ParcelFileDescriptor? = null
    @Volatile
    private var currentConfig: VPNConfig? = null

    // App disallowed status - flag for current VPN session
    // Eliminates need for socket protection calls when the app is disallowed
    @Volatile
    private var appDisallowedStatus = false

    // Coroutine scope for interface operations
    private val lifecycleScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Establish VPN interface from configuration
     */
    suspend fun establishInterface(config: VPNConfig): Result<ParcelFileDescriptor> = withContext(Dispatchers.IO) {
        // Elapsed times in this method are wall-clock differences from System.currentTimeMillis,
        // so a clock change during establishment can make them negative or inflated.
        val startTime = System.currentTimeMillis()
        try {
            logInfo("Starting VPN interface establishment", mapOf(
                "config" to config.toDebugString(),
                "current_state" to _interfaceState.value.name,
                "has_existing_interface" to (currentInterface != null),
                "start_time" to startTime
            ))

            _interfaceState.value = VPNInterfaceState.CREATING
            logInfo("State updated to CREATING")

            // Validate configuration
            val isValid = config.isValid()
            logInfo("Configuration validation", mapOf(
                "is_valid" to isValid,
                "local_ip" to config.localIP,
                "prefix_length" to config.prefixLength,
                "mtu" to config.mtu,
                "dns_servers_count" to config.dnsServers.size,
                "routes_count" to config.routes.size
            ))

            if (!isValid) {
                _interfaceState.value = VPNInterfaceState.ERROR
                logError("Invalid VPN configuration", mapOf(
                    "config" to config.toDebugString()
                ))
                return@withContext Result.failure(IllegalArgumentException("Invalid VPN configuration"))
            }

            // Close existing interface if any
            val closeStart = System.currentTimeMillis()
            if (currentInterface != null) {
                logInfo("Closing existing interface before creating new one")
                // closeInterface() sets the state to INACTIVE, which replaces the CREATING set
                // earlier. The state stays INACTIVE until establish() returns and sets ACTIVE or ERROR.
                closeInterface()
                val closeDuration = System.currentTimeMillis() - closeStart
                logInfo("Existing interface closed", mapOf(
                    "close_duration_ms" to closeDuration
                ))
            } else {
                logInfo("No existing interface to close")
            }

            // Build VPN interface
            val buildStart = System.currentTimeMillis()
            logInfo("Building VPN interface configuration")
            val builder = buildVPNInterface(config)
            val builderDuration = System.currentTimeMillis() - buildStart
            logInfo("VPN interface builder created", mapOf(
                "builder_duration_ms" to builderDuration
            ))

            // Establish the interface
            val establishStart = System.currentTimeMillis()
            logInfo("Establishing VPN interface with system")
            // establish() returns null when the app is not prepared for VPN or the user revoked
            // consent. In that case the run branch below sets the state to ERROR and returns a
            // failure.
            val fileDescriptor = builder.establish()
            val establishDuration = System.currentTimeMillis() - establishStart

            fileDescriptor?.let { pfd ->
                logInfo("VPN interface established successfully", mapOf(
                    "interface_duration_ms" to establishDuration,
                    "interface_fd" to pfd.fd,
                    "interface_valid" to !pfd.fileDescriptor.valid()
                ))

                val storeStart = System.currentTimeMillis()
                logInfo("Storing new interface and closing old one")
                // Atomic swap with old interface cleanup
                val oldInterface = currentInterface
                // The new descriptor is published before the old one is closed, so a reader of
                // currentInterface never sees null between the two sessions.
                currentInterface = pfd
                currentConfig = config
                _interfaceState.value = VPNInterfaceState.ACTIVE

                // Close old interface after successful swap
                oldInterface?.let {
                    logInfo("Closing old interface")
                    it.close()
                    logInfo("Old interface closed")
                } ?: logInfo("No old interface to close")

                val storeDuration = System.currentTimeMillis() - storeStart
                val totalDuration = System.currentTimeMillis() - startTime

                logInfo("VPN interface establishment completed successfully", mapOf(
                    "interface_fd" to pfd.fd,
                    "local_ip" to config.localIP,
                    "mtu" to config.mtu,
                    "routes_count" to config.routes.size,
                    "interface_valid" to !pfd.fileDescriptor.valid(),
                    "final_state" to _interfaceState.value.name,
                    "store_duration_ms" to storeDuration,
                    "total_duration_ms" to totalDuration
                ))

                Result.success(pfd)
            } ?: run {
                _interfaceState.value = VPNInterfaceState.ERROR
                logError("VPN interface establishment failed - system denied", mapOf(
                    "interface_duration_ms" to establishDuration,
                    "builder_config" to config.toDebugString()
                ))
                Result.failure(IOException("Failed to establish VPN interface - system denied"))
            }

        } catch (e: SecurityException) {
            val totalDuration = System.currentTimeMillis() - startTime
            logError("VPN permission denied", mapOf(
                "total_duration_ms" to totalDuration,
                "error_type" to "SecurityException",
                "error_message" to (e.message ?: "unknown"),
                "config" to config.toDebugString()
            ), e)
            _interfaceState.value = VPNInterfaceState.ERROR
            // cleanupOnError closes and forgets the current interface even if it was not the one
            // being built. A failed rebuild therefore tears down the previous working tunnel too.
            cleanupOnError()
            // The original SecurityException is wrapped into a new one, so callers see only its
            // message and lose the original stack trace.
            Result.failure(SecurityException("VPN permission required: ${e.message}"))
        } catch (e: Exception) {
            val totalDuration = System.currentTimeMillis() - startTime
            logError("Failed to establish VPN interface", mapOf(
                "total_duration_ms" to totalDuration,
                "error_type" to e.javaClass.simpleName,
                "error_message" to (e.message ?: "unknown"),
                "config" to config.toDebugString(),
                "is_io_exception" to (e is IOException),
                "is_illegal_argument" to (e is IllegalArgumentException)
            ), e)
            _interfaceState.value = VPNInterfaceState.ERROR
            cleanupOnError()
            Result.failure(e)
        }
    }

    /**
     * Close VPN interface and clean up resources
     * Thread-safe implementation with synchronization
     */
    fun closeInterface() {
        val startTime = System.currentTimeMillis()
        logInfo("Starting VPN interface close", mapOf(
            "start_time" to startTime,
            "current_state" to _interfaceState.value.name,
            "has_interface" to (currentInterface != null)
        ))

        val syncStart = System.currentTimeMillis()
        // The lock is on this manager, the same monitor used by isActive and cleanupOnError.
        // establishInterface never takes it, so its swap of currentInterface is not serialised
        // with these methods.
        synchronized(this@VPNInterfaceManager) {
            val syncWait = System.currentTimeMillis() - syncStart
            if (syncWait > 10) { // Log if we had to wait for lock
                logInfo("Synchronized block acquired", mapOf(
                    "sync_wait_ms" to syncWait
                ))
            }

            try {
                val stateStart = System.currentTimeMillis()
                _interfaceState.value = VPNInterfaceState.DESTROYING
                val stateUpdate = System.currentTimeMillis() - stateStart

                val closeStart = System.currentTimeMillis()
                // close() failures are caught below, and the finally block still clears state.
                // After this call the interface is always forgotten and the state is always
                // INACTIVE.
                currentInterface?.close()
                val interfaceClose = System.currentTimeMillis() - closeStart

                logInfo("VPN interface closed successfully", mapOf(
                    "total_duration_ms" to (System.currentTimeMillis() - startTime),
                    "sync_wait_ms" to syncWait,
                    "state_update_ms" to stateUpdate,
                    "interface_close_ms" to interfaceClose
                ))
            } catch (e: Exception) {
                val totalDuration = System.currentTimeMillis() - startTime
                logWarn("Error closing VPN interface", mapOf(
                    "error" to (e.message ?: "unknown"),
                    "total_duration_ms" to totalDuration
                ), e)
            } finally {
                val cleanupStart = System.currentTimeMillis()
                currentInterface = null
                currentConfig = null

                // Reset app disallowed status for next session
                resetAppDisallowedStatus()

                _interfaceState.value = VPNInterfaceState.INACTIVE

                val cleanupDuration = System.currentTimeMillis() - cleanupStart
                val totalDuration = System.currentTimeMillis() - startTime

                logInfo("VPN interface cleanup completed", mapOf(
                    "cleanup_duration_ms" to cleanupDuration,
                    "total_duration_ms" to totalDuration,
                    "app_disallowed_status_reset" to true
                ))
            }
        }
    }

    /**
     * Check if VPN interface is currently active
     */
    fun isActive(): Boolean {
        synchronized(this) {
            return _interfaceState.value == VPNInterfaceState.ACTIVE && currentInterface != null
        }
    }

    /**
     * Check if interface rebuild is needed because the configuration changed
     */
    fun needsRebuild(newConfig: VPNConfig): Boolean {
        // With no stored configuration, for example after a close or an error cleared it, a
        // rebuild is always reported as needed.
        val current = currentConfig ?: return true

        // Compare key configuration elements
        return current.localIP != newConfig.localIP ||
                current.prefixLength != newConfig.prefixLength ||
                current.mtu != newConfig.mtu ||
                current.routes != newConfig.routes ||
                current.dnsServers != newConfig.dnsServers ||
                current.excludedRoutes != newConfig.excludedRoutes ||
                current.routingMode != newConfig.routingMode ||
                current.ipFilterInclusiveRules != newConfig.ipFilterInclusiveRules ||
                current.ipFilterExclusiveRules != newConfig.ipFilterExclusiveRules
    }

    /**
     * Create configuration builder for VPN setup
     */
    fun createConfigBuilder(): ConfigBuilder = ConfigBuilder()

    /**
     * Get current VPN configuration
     */
    fun getCurrentConfig(): VPNConfig? = currentConfig

    /**
     * Check if current app is disallowed from VPN (for optimization)
     * Returns true if app is disallowed and socket protection calls can be skipped
     */
    fun isCurrentAppDisallowed(): Boolean = appDisallowedStatus

    /**
     * Rebuild interface for network transition
     */
    suspend fun rebuildForNetwork(config: VPNConfig, network: Network?): Result<ParcelFileDescriptor> {
        return withContext(Dispatchers.IO) {
            try {
                logInfo("Rebuilding VPN interface for network change")

                // Set underlying network if provided
                network?.let {
                    // This is applied before establishInterface. If establishment then fails, the
                    // underlying network stays set on the service.
                    vpnService.setUnderlyingNetworks(arrayOf(it))
                    logDebug("Bound VPN to network: $it")
                }

                // Establish new interface
                establishInterface(config)
            } catch (e: Exception) {
                logError("Failed to rebuild interface for network", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Reset app disallowed status to initial state
     * Called when VPN interface is closed or cleaned up after an error
     */
    private fun resetAppDisallowedStatus() {
        appDisallowedStatus = false
        logDebug("Reset app disallowed status for next VPN session")
    }

    /**
     * Configure app disallowed list for VPN interface
     * Adds current app to disallowed list to eliminate need for socket protection
     */
    private fun configureAppDisallowedList(builder: VpnService.Builder) {
        try {
            val packageName = vpnService.packageName
            // If this call throws, for example when the package name is rejected, the flag stays
            // false and callers must protect sockets themselves.
            builder.addDisallowedApplication(packageName)
            // The flag is set while the builder is still being configured, before establish()
            // succeeds. A failed establish clears it again through cleanupOnError.
            appDisallowedStatus = true
            logInfo("Added current app to VPN disallowed list", mapOf(
                "package_name" to packageName,
                "benefit" to "eliminates_need_for_socket_protect_calls",
                "optimization_enabled" to true,
                "context" to "vpn_interface_creation"
            ))
        } catch (e: Exception) {
            appDisallowedStatus = false
            logWarn("Failed to add current app to disallowed list, will fallback to socket protection", mapOf(
                "error" to (e.message ?: "unknown"),
                "fallback" to "socket_protect_method",
                "optimization_enabled" to false,
                "context" to "vpn_interface_creation"
            ))
        }
    }

    /**
     * Build VPN interface with configuration
     */
    private fun buildVPNInterface(config: VPNConfig): VpnService.Builder {
        return vpnService.Builder().apply {
            // Basic VPN interface configuration
            setSession("Pelvafen iWAN")

            // Set MTU
            setMtu(config.mtu)

            // Configure local address
            addAddress(config.localIP, config.prefixLength)
            logInfo("Configured local address: ${config.localIP}/${config.prefixLength}")

            // Configure routing
            configureRoutes(this, config)

            // Add DNS servers
            config.dnsServers.forEach { dns ->
                try {
                    // A DNS server that the builder rejects is skipped and logged, so the
                    // interface can come up with fewer resolvers than configured.
                    addDnsServer(dns)
                    logDebug("Added DNS server to VPN interface: $dns")
                } catch (e: Exception) {
                    logWarn("Failed to add DNS server $dns: ${e.message}")
                }
            }

            // Configure excluded routes (API 33+ native, older versions via socket protection)
            configureExcludedRoutes(this, config)

            // Configure app disallowed list for optimization
            configureAppDisallowedList(this)

            // Set blocking mode
            setBlocking(true)
        }
    }

    /**
     * Configure VPN routes based on configuration with IPFilter-aware app traffic routing
     *
     * Priority rules:
     * - ALL mode: Always use global routing (0.0.0.0/0), ignoring server routes and IPFilter rules
     * - IPFILTER mode: Use IPFilter rules with server-provided DNS servers to force DNS through VPN
     * - CUSTOM mode: Apply server routes + optional IPFilter rules
     */
    private fun configureRoutes(builder: VpnService.Builder, config: VPNConfig) {
        logInfo("Configuring VPN routes", mapOf(
            "included_routes" to config.routes.size,
            "excluded_routes" to config.excludedRoutes.size,
            "ipfilter_inclusive" to config.ipFilterInclusiveRules.size,
            "ipfilter_exclusive" to config.ipFilterExclusiveRules.size
        ))

        // Check if we have any IPFilter rules
        val hasIpFilterRules = (config.ipFilterInclusiveRules.isNotEmpty() ||
                config.ipFilterExclusiveRules.isNotEmpty())
        val serverSuppliedRoutes = config.routes.isNotEmpty()

        when (config.routingMode) {
            RoutingMode.ALL -> {
                // ALL mode: Always use global routing, ignore server routes and IPFilter rules
                builder.addRoute("0.0.0.0", 0)
                logInfo("Applied global routing (all traffic through VPN)", mapOf(
                    "route_added" to "0.0.0.0/0",
                    "ipfilter_rules_ignored" to (config.ipFilterInclusiveRules.size + config.ipFilterExclusiveRules.size)
                ))
            }

            RoutingMode.IPFILTER -> {
                // IPFILTER mode: Prioritize IPFilter rules + server DNS to force DNS through VPN
                if (hasIpFilterRules) {
                    logInfo("Applying IP filter routing mode", mapOf(
                        "inclusive_rules_to_apply" to config.ipFilterInclusiveRules.size,
                        "exclusive_rules_to_apply" to config.ipFilterExclusiveRules.size,
                        "dns_servers_to_add" to config.dnsServers.size
                    ))
                    // applyIpFilterRules also adds every DNS server as a /32 route, so resolver
                    // traffic enters the tunnel even when the inclusive rules do not cover it.
                    applyIpFilterRules(builder, config)
                    logInfo("Applied IP filter routing", mapOf(
                        "inclusive_rules" to config.ipFilterInclusiveRules.size,
                        "exclusive_rules" to config.ipFilterExclusiveRules.size
                    ))
                } else {
                    // Fallback to global routing if no IPFilter rules available
                    builder.addRoute("0.0.0.0", 0)
                    logWarn("IP filter mode selected but no rules available, using global routing", mapOf(
                        "fallback_route" to "0.0.0.0/0"
                    ))
                }
            }

            RoutingMode.CUSTOM -> {
                // CUSTOM mode: Server routes + IPFilter rules as base (if available)
                var dnsRoutesApplied = 0
                if (hasIpFilterRules) {
                    // For custom mode, apply IPFilter rules including automatically added DNS routes
                    applyIpFilterRules(builder, config)
                    logInfo("Applied IP filter rules as base routing", mapOf(
                        "inclusive_rules" to config.ipFilterInclusiveRules.size,
                        "exclusive_rules" to config.ipFilterExclusiveRules.size,
                        "dns_routes" to config.dnsServers.size
                    ))
                    // This counts the configured DNS servers, not the routes that were actually
                    // added, so servers the builder rejected are still counted.
                    dnsRoutesApplied = config.dnsServers.size
                } else {
                    // No IPFilter rules, but still need to add DNS server routes for custom mode
                    config.dnsServers.forEach { dnsServer ->
                        try {
                            // Each DNS server gets a /32 host route, so DNS goes through the
                            // tunnel even when the custom routes do not cover the resolver
                            // addresses.
                            builder.addRoute(dnsServer, 32)
                            dnsRoutesApplied++
                            logInfo("Added DNS server route in custom mode (no IP filter): $dnsServer/32")
                        } catch (e: Exception) {
                            logWarn("Failed to add DNS server route in custom mode: $dnsServer - ${e.message}")
                        }
                    }
                }

                // Then, add server-supplied routes (additive for custom mode)
                config.routes.forEach { route ->
                    if (route.isValid()) {
                        // Unlike the DNS routes, a rejected server route is not caught here. It
                        // propagates and fails the whole build.
                        builder.addRoute(route.destination, route.prefixLength)
                        logDebug("Added custom route: ${route.toCIDR()}")
                    }
                }

                logInfo("Applied custom routes", mapOf(
                    "routes_count" to config.routes.size,
                    "dns_routes" to dnsRoutesApplied,
                    "with_ipfilter_base" to hasIpFilterRules
                ))
            }
        }
    }

    /**
     * Apply IPFilter rules to VPN routing
     *
     * Logic:
     * - Inclusive rules: Added as routes
     * - DNS servers: Added as /32 routes so DNS traffic goes through VPN
     * - Exclusive rules: Applied via excludeRoute() (API 33+) or left to socket protection (older versions)
     */
    private fun applyIpFilterRules(builder: VpnService.Builder, config: VPNConfig) {
        // Log rule processing strategy
        val totalRules = config.ipFilterExclusiveRules.size + config.ipFilterInclusiveRules.size
        logInfo("Applying IP filter rules", mapOf(
            "total_rules" to totalRules,
            "inclusive_rules" to config.ipFilterInclusiveRules.size,
            "exclusive_rules" to config.ipFilterExclusiveRules.size,
            "note" to "applying_all_rules_without_aggregation"
        ))

        var appliedInclusive = 0
        var appliedExclusive = 0

        // Apply inclusive rules if they exist
        if (config.ipFilterInclusiveRules.isNotEmpty()) {
            config.ipFilterInclusiveRules.forEachIndexed { index, rule ->
                try {
                    val parts = rule.split("/")
                    // Entries without exactly one slash are silently skipped, and a non-numeric
                    // prefix is caught below. Both are left out of appliedInclusive without being
                    // counted as failures.
                    if (parts.size == 2) {
                        val address = parts[0]
                        val prefix = parts[1].toInt()
                        builder.addRoute(address, prefix)
                        appliedInclusive++

                        // Log progress at the start, every 100 rules and at the end
                        if (index == 0 || (index + 1) % 100 == 0 || index == config.ipFilterInclusiveRules.size - 1) {
                            logDebug("IP filter inclusive rule progress", mapOf(
                                "processed" to (index + 1),
                                "total" to config.ipFilterInclusiveRules.size
                            ))
                        }
                    }
                } catch (e: Exception) {
                    logWarn("Failed to apply IP filter inclusive rule: $rule - ${e.message}")
                }
            }
        }

        // Add DNS servers to inclusive rules to ensure DNS traffic goes through VPN
        config.dnsServers.forEach { dnsServer ->
            try {
                builder.addRoute(dnsServer, 32)
                // appliedInclusive includes the DNS routes, so it can exceed the number of
                // inclusive rules.
                appliedInclusive++
                logInfo("Added DNS server to IP filter inclusive rules: $dnsServer/32")
            } catch (e: Exception) {
                logWarn("Failed to add DNS server to IP filter inclusive rules: $dnsServer - ${e.message}")
            }
        }

        // Always apply exclusive rules if they exist
        if (config.ipFilterExclusiveRules.isNotEmpty()) {
            config.ipFilterExclusiveRules.forEachIndexed { index, rule ->
                try {
                    val parts = rule.split("/")
                    if (parts.size == 2) {
                        val address = parts[0]
                        val prefix = parts[1].toInt()

                        // Use appropriate method based on API level
                        if (android.os.Build.VERSION.SDK_INT >= 33) {
                            // API 33+: Use native excludeRoute
                            builder.excludeRoute(IpPrefix(InetAddress.getByName(address), prefix))
                            appliedExclusive++

                            // Log progress at the start, every 100 rules and at the end
                            if (index == 0 || (index + 1) % 100 == 0 || index == config.ipFilterExclusiveRules.size - 1) {
                                logDebug("IP filter exclusive rule progress", mapOf(
                                    "processed" to (index + 1),
                                    "total" to config.ipFilterExclusiveRules.size
                                ))
                            }
                        } else {
                            // Below API 33: exclusive rules rely on socket protection
                            // Log individual rules only for first 5 and last 5 to avoid log spam
                            appliedExclusive++

                            if (index >= 5 && index < config.ipFilterExclusiveRules.size - 5) {
                                if (index == 5) {
                                    logDebug("... (logging only first 5 and last 5 exclusive rules)")
                                }
                            } else {
                                logDebug("Applied IP filter exclusive rule [$index] (socket protection): $rule")
                            }
                        }
                    }
                } catch (e: Exception) {
                    logWarn("Failed to apply IP filter exclusive rule: $rule - ${e.message}")
                }
            }
        }

        // Log summary of applied rules
        if (appliedInclusive > 0 || appliedExclusive > 0) {
            logInfo("Applied IP filter rules", mapOf(
                "inclusive_applied" to appliedInclusive,
                "exclusive_applied" to appliedExclusive,
                "total_inclusive" to config.ipFilterInclusiveRules.size,
                "total_exclusive" to config.ipFilterExclusiveRules.size,
                "dns_servers_added" to config.dnsServers.size,
                "dns_servers" to config.dnsServers.joinToString(",")
            ))

            // Extra detail when inclusive rules were configured
            if (config.ipFilterInclusiveRules.isNotEmpty()) {
                logDebug("IP filter inclusive rules applied successfully", mapOf(
                    "total_rules" to config.ipFilterInclusiveRules.size,
                    "applied_count" to appliedInclusive
                ))
            }
        }
    }

    /**
     * Configure excluded routes for the VPN interface
     *
     * API Level Strategy:
     * - API 33+ (Android 13+): Use excludeRoute() native API for excluded routes
     * - Below API 33: Rely on socket protection
     */
    private fun configureExcludedRoutes(builder: VpnService.Builder, config: VPNConfig) {
        if (config.excludedRoutes.isEmpty()) {
            logDebug("No excluded routes to configure")
            return
        }

        val apiLevel = Build.VERSION.SDK_INT
        var successfullyExcluded = 0
        var skippedRoutes = 0

        config.excludedRoutes.forEach { route ->
            try {
                if (!route.isValid()) {
                    logWarn("Invalid excluded route skipped: ${route.toCIDR()}")
                    skippedRoutes++
                    return@forEach
                }

                // Below TIRAMISU the route is not enforced by the builder but is still counted as
                // successfully excluded.
                if (apiLevel >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33+ (Android 13+): Use native excludeRoute method
                    val ipPrefix = IpPrefix(InetAddress.getByName(route.destination), route.prefixLength)
                    builder.excludeRoute(ipPrefix)
                    logDebug("Excluded route via API: ${route.toCIDR()}")
                } else {
                    // Below API 33: No-op for excluded routes, socket protection is used instead
                    logDebug("Excluded route (socket protection): ${route.toCIDR()}")
                }
                successfullyExcluded++
            } catch (e: Exception) {
                logWarn("Failed to exclude route ${route.toCIDR()}: ${e.message}")
                skippedRoutes++
            }
        }

        // Log summary of exclusion configuration
        logInfo("Configured excluded routes", mapOf(
            "api_level" to apiLevel,
            "total_excluded" to config.excludedRoutes.size,
            "successfully_excluded" to successfullyExcluded,
            "skipped" to skippedRoutes,
            "server_exclusions" to config.excludedRoutes.count { it.prefixLength == 32 },
            "network_exclusions" to config.excludedRoutes.count { it.prefixLength < 32 },
            "method" to if (apiLevel >= Build.VERSION_CODES.TIRAMISU) "excludeRoute_API" else "socket_protection"
        ))
    }

    /**
     * Clean up after error
     * Thread-safe implementation with synchronization
     */
    private fun cleanupOnError() {
        // This takes the same monitor as closeInterface. It always ends in ERROR, with the
        // interface, configuration and app-disallowed flag cleared.
        synchronized(this) {
            try {
                currentInterface?.close()
            } catch (e: Exception) {
                logWarn("Error during cleanup: ${e.message}", e)
            } finally {
                currentInterface = null
                currentConfig = null

                // Reset app disallowed status for next session
                resetAppDisallowedStatus()

                _interfaceState.value = VPNInterfaceState.ERROR
                logDebug("Cleanup on error completed with app disallowed status reset")
            }
        }
    }

    /**
     * Check if rebuild is needed due to network changes
     *
     * Only the interface state and presence of a configuration are checked.
     */
    fun needsNetworkRebuild(network: Network?): Boolean {
        // Interface rebuild needed if interface is not active or has no configuration
        return _interfaceState.value != VPNInterfaceState.ACTIVE || currentConfig == null
    }

    /**
     * Configuration builder for type-safe VPN setup
     */
    inner class ConfigBuilder {
        private var localIP: String = DEFAULT_LOCAL_IP
        private var prefixLength: Int = DEFAULT_PREFIX_LENGTH
        private var mtu: Int = DEFAULT_MTU
        private val routes = mutableListOf<RouteInfo>()
        private val dnsServers = mutableListOf<String>()
        private val excludedRoutes = mutableListOf<RouteInfo>()
        /**
         * The server address starts empty, and build() fails until a non-blank address is set.
         */
        private var serverAddress: String = ""
        private var serverPort: Int = DEFAULT_SERVER_PORT
        private var routingMode: RoutingMode = RoutingMode.ALL
        private val ipFilterInclusiveRules = mutableListOf<String>()
        private val ipFilterExclusiveRules = mutableListOf<String>()

        fun setLocalIP(ip: String): ConfigBuilder {
            localIP = ip
            logDebug("Set local IP: $ip")
            return this
        }

        fun setPrefixLength(prefix: Int): ConfigBuilder {
            // A prefix of 0 is rejected here, while isValidCIDR accepts 0 to 32 for filter rules.
            require(prefix in 1..32) { "Prefix length must be between 1 and 32, got: $prefix" }
            prefixLength = prefix
            logDebug("Set prefix length: $prefix")
            return this
        }

        fun setMTU(value: Int): ConfigBuilder {
            require(value in 576..9000) { "MTU must be between 576 and 9000, got: $value" }
            mtu = value
            logDebug("Set MTU: $value")
            return this
        }

        fun setRoutingMode(mode: RoutingMode): ConfigBuilder {
            routingMode = mode
            logDebug("Set routing mode: ${mode.toConfigValue()}")
            return this
        }

        fun setIpFilterInclusiveRules(rules: List<String>): ConfigBuilder {
            // Each call replaces the previous rules rather than adding to them. Invalid entries
            // are dropped with a warning instead of failing.
            ipFilterInclusiveRules.clear()
            rules.forEach { rule ->
                if (isValidCIDR(rule)) {
                    ipFilterInclusiveRules.add(rule)
                } else {
                    logWarn("Invalid IP filter inclusive rule ignored: $rule")
                }
            }
            return this
        }

        fun setIpFilterExclusiveRules(rules: List<String>): ConfigBuilder {
            ipFilterExclusiveRules.clear()
            rules.forEach { rule ->
                if (isValidCIDR(rule)) {
                    ipFilterExclusiveRules.add(rule)
                } else {
                    logWarn("Invalid IP filter exclusive rule ignored: $rule")
                }
            }
            return this
        }

        fun addRoute(destination: String, prefixLength: Int): ConfigBuilder {
            val route = RouteInfo(destination, prefixLength)
            if (route.isValid()) {
                routes.add(route)
                logDebug("Added route: ${route.toCIDR()}")
            } else {
                logWarn("Invalid route ignored: $destination/$prefixLength")
            }
            return this
        }

        fun setDNSServers(servers: List<String>): ConfigBuilder {
            // Each call replaces the whole list. Only IPv4 literals that NetworkUtils.isValidIPv4
            // accepts are kept.
            dnsServers.clear()
            servers.forEach { dns ->
                if (isValidIPAddress(dns)) {
                    dnsServers.add(dns)
                    logDebug("Added DNS server: $dns")
                } else {
                    logWarn("Invalid DNS server ignored: $dns")
                }
            }
            return this
        }

        fun addLocalNetworkExclusions(): ConfigBuilder {
            // Add local network ranges that should always be excluded from VPN
            excludedRoutes.addAll(LOCAL_NETWORK_EXCLUSIONS)
            logDebug("Added local network exclusions")
            return this
        }

        fun addDynamicLocalSubnetExclusion(context: Context): ConfigBuilder {
            try {
                val localSubnet = NetworkUtils.getLocalSubnetInfo(context)
                if (localSubnet != null) {
                    val (networkAddress, prefixLength) = localSubnet
                    val subnetRoute = RouteInfo(networkAddress, prefixLength)

                    // Avoid duplicate exclusions
                    if (!excludedRoutes.any { it.destination == networkAddress && it.prefixLength == prefixLength }) {
                        excludedRoutes.add(subnetRoute)
                        logInfo("Added dynamic local subnet exclusion", mapOf(
                            "network_address" to networkAddress,
                            "prefix_length" to prefixLength,
                            "subnet_cidr" to subnetRoute.toCIDR()
                        ))
                    } else {
                        logDebug("Local subnet already excluded", mapOf(
                            "subnet_cidr" to subnetRoute.toCIDR()
                        ))
                    }
                } else {
                    logWarn("Could not determine local subnet for exclusion")
                }
            } catch (e: Exception) {
                logError("Failed to add dynamic local subnet exclusion", mapOf(
                    "error" to (e.message ?: "unknown")
                ))
            }
            return this
        }

        fun addServerExclusions(serverIPs: List<String>): ConfigBuilder {
            serverIPs.forEach { ip ->
                try {
                    // getByName resolves host names as well as literals. A name is stored as given
                    // and may need a network lookup here.
                    val address = InetAddress.getByName(ip)
                    // Only add IPv4 addresses (IPv6 not supported for now)
                    if (address is Inet4Address) {
                        val route = RouteInfo(ip, 32) // Single IP route
                        // Repeated server IPs are added again with no duplicate check.
                        excludedRoutes.add(route)
                        logDebug("Added server IP exclusion: $ip")
                    } else {
                        logWarn("Skipping non-IPv4 server address: $ip")
                    }
                } catch (e: Exception) {
                    logWarn("Invalid server IP address ignored: $ip - ${e.message}")
                }
            }
            // The count is the number of inputs, including ones that were rejected or skipped.
            logInfo("Added server IP exclusions", mapOf(
                "count" to serverIPs.size
            ))
            return this
        }

        fun setServerAddress(address: String): ConfigBuilder {
            serverAddress = address
            logDebug("Set server address: $address")
            return this
        }

        fun setServerPort(port: Int): ConfigBuilder {
            require(port in 1..65535) { "Server port must be between 1 and 65535, got: $port" }
            serverPort = port
            logDebug("Set server port: $port")
            return this
        }

        fun useGlobalRouting(): ConfigBuilder {
            routingMode = RoutingMode.ALL
            routes.clear()
            routes.addAll(GLOBAL_ROUTES)
            logDebug("Configured for global routing")
            return this
        }

        /**
         * Validate CIDR notation (x.x.x.x/prefix)
         */
        private fun isValidCIDR(cidr: String): Boolean {
            return try {
                val parts = cidr.split("/")
                if (parts.size != 2) return false

                val ip = parts[0]
                val prefix = parts[1].toIntOrNull() ?: return false

                prefix in 0..32 && isValidIPAddress(ip)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Validate IPv4 address format using unified NetworkUtils
         */
        private fun isValidIPAddress(ip: String): Boolean {
            return NetworkUtils.isValidIPv4(ip)
        }

        /**
         * Build VPN configuration with validation
         */
        fun build(): Result<VPNConfig> {
            return try {
                if (serverAddress.isBlank()) {
                    // An early return inside try skips the error log below, so this failure is not
                    // logged.
                    return Result.failure(IllegalArgumentException("Server address is required"))
                }

                // Priority-based routing logic:
                // 1. ALL mode: Use global routing when no routes were set
                // 2. IPFILTER mode: Prioritize IPFilter rules + server DNS (handled in configureRoutes)
                // 3. CUSTOM mode: Use custom routes as base + IPFilter rules (if available)
                val finalRoutes = if (routingMode == RoutingMode.ALL && routes.isEmpty()) {
                    GLOBAL_ROUTES // All mode defaults to global routing
                } else {
                    routes.toList() // Include server-provided routes for CUSTOM mode or when explicitly set for ALL mode
                }

                val config = VPNConfig(
                    localIP = localIP,
                    prefixLength = prefixLength,
                    mtu = mtu,
                    routes = finalRoutes,
                    dnsServers = dnsServers.toList(),
                    excludedRoutes = excludedRoutes.toList(),
                    serverAddress = serverAddress,
                    serverPort = serverPort,
                    ipFilterInclusiveRules = ipFilterInclusiveRules.toList(),
                    ipFilterExclusiveRules = ipFilterExclusiveRules.toList(),
                    routingMode = routingMode
                )

                val isValid = config.isValid()
                if (!isValid) {
                    // A failure from VPNConfig.isValid is returned without being logged.
                    return Result.failure(IllegalArgumentException("Invalid VPN configuration"))
                }

                logInfo("VPN configuration created successfully", mapOf(
                    "local_ip" to localIP,
                    "prefix_length" to prefixLength,
                    "mtu" to mtu,
                    "server_address" to serverAddress,
                    "server_port" to serverPort,
                    "routing_mode" to routingMode.toConfigValue(),
                    "dns_servers" to dnsServers.joinToString(","),
                    "included_routes_count" to finalRoutes.size,
                    "excluded_routes_count" to excludedRoutes.size
                ))
                logInfo("Built VPN configuration: ${config.toDebugString()}")
                Result.success(config)

            } catch (e: Exception) {
                logError("Failed to build VPN configuration: ${e.message}", e)
                Result.failure(e)
            }
        }

        /**
         * Test helper method to verify DNS server configuration
         */
        internal fun getDnsServersForTest(): List<String> = dnsServers.toList()
    }
}
