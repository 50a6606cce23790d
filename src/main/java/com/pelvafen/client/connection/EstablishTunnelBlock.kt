/*
 * Brings up the VPN tunnel interface once the protocol handler reports a live connection, then
 * starts packet data flow and the heartbeat. The single invoke call reads tunnel IP, MTU and DNS
 * from the protocol handler and the current routing configuration. It picks the TUN address,
 * collects server IPs to keep out of the tunnel, and feeds all of it through the VPN manager's
 * config builder. After the interface is up it protects the UDP socket, stores the interface on
 * the connection manager, and starts data flow before the heartbeat. Success returns the chosen
 * tunnel IP; each early exit returns an empty string.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.network.NetworkUtils
import com.pelvafen.client.network.UDPConnection
import com.pelvafen.client.platform.models.RoutingMode
import kotlinx.coroutines.CoroutineScope

/**
 * Reads and writes shared state on the connection manager. It uses the UDP connection both as the
 * server address to exclude from routing and as the socket to protect and pump data through.
 */
class EstablishTunnelBlock(
    private val connectionManager: ConnectionManager,
    private val connection: UDPConnection,
) {
    /**
     * Returns the TUN interface IP on success and an empty string on any failure, so callers must
     * treat an empty result as failure. The scope is only passed to the logging calls.
     */
    suspend operator fun invoke(scope: CoroutineScope): String {
        try {
            logInfo(scope, "Establishing VPN tunnel with interface and data flow")

            val currentProtocolHandler = connectionManager.protocolHandler
            // Both a missing handler and a handler that is not connected stop the call here,
            // before anything has been created that would need cleanup.
            if (currentProtocolHandler == null || !currentProtocolHandler.isConnected()) {
                logError(scope, "Failed to establish VPN tunnel - protocol not connected or not initialized")
                return ""
            }

            // This is a var because a valid configured server IP replaces it further down. When
            // the handler returns null, the fixed fallback is used for both the interface and the
            // gateway address.
            var tunInterfaceIP = currentProtocolHandler.getTunnelIP() ?: "10.0.0.1"
            val tunGatewayIP = currentProtocolHandler.getGatewayIP() ?: "10.0.0.1"
            val currentConfig = connectionManager.routingConfigurationManager.getCurrentRoutingConfiguration()

            // Only "custom" mode with a value in 576..9000 inclusive uses the custom MTU. For
            // example, custom 1280 is used as is, while custom 100 logs a warning and falls back
            // to the handler MTU, or 1400 if the handler has none. Any other mode skips the custom
            // value entirely.
            val tunMTU = if (currentConfig.mtuMode == "custom") {
                val customMTU = currentConfig.customMtu
                if (customMTU in 576..9000) {
                    logInfo(scope, "Using custom MTU", mapOf("mtu" to customMTU))
                    customMTU
                } else {
                    logWarn(
                        scope,
                        "Custom MTU out of range, using OPENACK MTU",
                        mapOf("custom_mtu" to customMTU),
                    )
                    currentProtocolHandler.getMtu() ?: 1400
                }
            } else {
                currentProtocolHandler.getMtu() ?: 1400
            }

            // Custom mode keeps only the non-blank entries, so it can also produce an empty list.
            // Every mode other than "custom" or "disabled" delegates to resolveDnsServers, with
            // the handler's DNS as the default and logging lambdas bound to this scope.
            val dnsServers: List<String> =
                when {
                    currentConfig.dnsMode == "custom" -> {
                        val customServers = mutableListOf<String>()
                        if (currentConfig.customDns1.isNotBlank()) customServers.add(currentConfig.customDns1)
                        if (currentConfig.customDns2.isNotBlank()) customServers.add(currentConfig.customDns2)
                        logInfo(
                            scope,
                            "Using custom DNS servers",
                            mapOf("dns_servers" to customServers.toString()),
                        )
                        customServers
                    }
                    currentConfig.dnsMode == "disabled" -> {
                        logInfo(scope, "DNS disabled by user configuration")
                        emptyList<String>()
                    }
                    else ->
                        ConnectionManager.resolveDnsServers(
                            defaultDns = currentProtocolHandler.getDnsIP(),
                            provider = connectionManager.dnsConfigProvider,
                            logInfo = { msg, data -> logInfo(scope, msg, data) },
                            logWarn = { msg, data -> logWarn(scope, msg, data) },
                        )
                }

            // IP PRIORITY LOGIC: Configured IP (PRIORITY 1) > OPENACK IP (PRIORITY 2)
            val currentServer = connectionManager.currentServer
            // Server id, name and IP are all null when no current server is set, which sends the
            // selection below down the priority 2 branch.
            val configuredIP = currentServer?.ip
            val currentServerId =
                currentServer
                    ?.id
            val currentServerName =
                currentServer
                    ?.name
            logInfo(
                scope,
                "Checking IP priority logic",
                mapOf(
                    "current_server_id" to (currentServerId ?: "null"),
                    "current_server_name" to (currentServerName ?: "null"),
                    "configured_ip" to (configuredIP ?: "null"),
                    "configured_ip_is_null" to (configuredIP == null),
                    "configured_ip_is_empty" to (configuredIP?.isEmpty() ?: true),
                    "openack_tunnel_ip" to tunInterfaceIP,
                ),
            )

            // A configured IP wins only when it is non-empty and passes the IPv4 check, and in
            // that case the handler IP is not validated at all. If the configured IP is present
            // but invalid, the handler IP is kept and must pass the same check. An empty string
            // counts the same as null here.
            if (!configuredIP.isNullOrEmpty()) {
                // PRIORITY 1: Use configured IP from serverlist
                logInfo(
                    scope,
                    "Configured IP exists, validating",
                    mapOf(
                        "configured_ip" to configuredIP,
                        "is_valid_ipv4" to NetworkUtils.isValidIPv4(configuredIP),
                    ),
                )

                if (NetworkUtils.isValidIPv4(configuredIP)) {
                    tunInterfaceIP = configuredIP
                    logInfo(
                        scope,
                        "Using configured IP from serverlist for TUN interface",
                        mapOf(
                            "ip" to configuredIP,
                            "server_id" to (currentServer?.id ?: "unknown"),
                            "priority" to "1_CONFIGURED",
                        ),
                    )
                } else {
                    // Configured IP is invalid, fall back to OPENACK IP
                    logWarn(
                        scope,
                        "Configured IP from serverlist is invalid, falling back to OPENACK IP",
                        mapOf(
                            "invalid_ip" to configuredIP,
                            "server_id" to (currentServer?.id ?: "unknown"),
                            "fallback_to" to tunInterfaceIP,
                        ),
                    )

                    // Both candidate addresses failed the IPv4 check, so no interface is created.
                    if (!NetworkUtils.isValidIPv4(tunInterfaceIP)) {
                        logError(
                            scope,
                            "OPENACK tunnel IP is also invalid",
                            mapOf("invalid_ip" to tunInterfaceIP),
                        )
                        return ""
                    }
                }
            } else {
                // PRIORITY 2: No configured IP, use OPENACK IP
                logInfo(
                    scope,
                    "No configured IP, using OPENACK IP",
                    mapOf(
                        "configured_ip_null" to (configuredIP == null),
                        "configured_ip_empty" to (configuredIP?.isEmpty() ?: true),
                        "openack_ip" to tunInterfaceIP,
                        "is_valid_ipv4" to NetworkUtils.isValidIPv4(tunInterfaceIP),
                    ),
                )
                // Without a configured IP the handler IP is the only candidate, so failing
                // validation ends the call.
                if (!NetworkUtils.isValidIPv4(tunInterfaceIP)) {
                    logError(
                        scope,
                        "OPENACK tunnel IP is invalid",
                        mapOf("invalid_ip" to tunInterfaceIP),
                    )
                    return ""
                }
                logInfo(
                    scope,
                    "Using tunnel IP from OPENACK for TUN interface",
                    mapOf(
                        "ip" to tunInterfaceIP,
                        "priority" to "2_OPENACK",
                    ),
                )
            }

            logInfo(
                scope,
                "VPN tunnel configuration retrieved",
                mapOf(
                    "tunnel_ip" to tunInterfaceIP,
                    "gateway_ip" to tunGatewayIP,
                    "dns_servers" to dnsServers.joinToString(","),
                    "mtu" to tunMTU,
                ),
            )

            // This check runs only after address and DNS selection, so a missing manager is
            // reported after that logging has already happened.
            val vpnManager = connectionManager.vpnInterfaceManager
            if (vpnManager == null) {
                logError(scope, "VPN interface manager not available")
                return ""
            }

            val excludedServerIPs = mutableListOf<String>()

            val currentServerIP = connection.serverAddress.hostAddress
            if (currentServerIP != null) {
                excludedServerIPs.add(currentServerIP)
                logDebug(
                    scope,
                    "Added current server IP to exclusions",
                    mapOf("ip" to currentServerIP),
                )
            } else {
                // A null host address ends the call with an empty string and no log entry.
                return ""
            }

            // Reading the cached server list is not fatal. If it throws, the exclusion list keeps
            // whatever was added before the exception, at least the current server.
            try {
                val allServerIPs = connectionManager.serverManager.getAllCachedServerIPs()
                allServerIPs.forEach { ip ->
                    if (!excludedServerIPs.contains(ip)) {
                        excludedServerIPs.add(ip)
                    }
                }
                logInfo(
                    scope,
                    "Added cached server IPs to exclusions",
                    mapOf(
                        "cached_server_ips" to allServerIPs.size,
                        "total_excluded_ips" to excludedServerIPs.size,
                    ),
                )
            } catch (e: Exception) {
                logWarn(
                    scope,
                    "Failed to get server list for exclusions, using current server only",
                    mapOf("error" to (e.message ?: "unknown")),
                )
            }

            val routingMode = currentConfig.mode
            logInfo(
                scope,
                "Applying routing configuration to VPN",
                mapOf(
                    "mode" to routingMode.toConfigValue(),
                    "custom_routes_count" to currentConfig.customRoutes.size,
                    "custom_routes" to currentConfig.customRoutes.toString(),
                ),
            )

            // A null or blank server name falls back to "server.placeholder" for the builder's
            // server address.
            val serverName =
                connectionManager
                    .currentServer
                    ?.serverName
                    ?.takeIf { it.isNotBlank() }
                    ?: "server.placeholder" // Fallback if server name is missing

            // Base settings are applied before the routing branch, and exclusions are added only
            // after the routes in the chain below.
            val configBuilder =
                vpnManager
                    .createConfigBuilder()
                    .setLocalIP(tunInterfaceIP)
                    .setServerAddress(serverName)
                    .setDNSServers(dnsServers)
                    .setMTU(tunMTU)

            // ALL uses global routing with no filter rules. IPFILTER sets the mode and applies the
            // server-provided rules. CUSTOM applies the same filter rules as a base and then adds
            // each custom route on top.
            when (routingMode) {
                RoutingMode.ALL -> {
                    configBuilder.useGlobalRouting()
                    logInfo(
                        scope,
                        "Applied global routing mode (all traffic through VPN, no IP filter rules)",
                    )
                }
                RoutingMode.IPFILTER -> {
                    configBuilder.setRoutingMode(RoutingMode.IPFILTER)
                    connectionManager.applyIpFilterRules(configBuilder)
                    logInfo(scope, "Applied IP filter routing mode (server-provided rules)")
                }
                RoutingMode.CUSTOM -> {
                    configBuilder.setRoutingMode(RoutingMode.CUSTOM)
                    connectionManager.applyIpFilterRules(configBuilder)
                    val customRoutes = currentConfig.toRouteInfoList()
                    for (route in customRoutes) {
                        configBuilder.addRoute(route.destination, route.prefixLength)
                    }
                    logInfo(
                        scope,
                        "Applied custom routing mode",
                        mapOf(
                            "routes_applied" to customRoutes.size,
                            "routes" to customRoutes.map { "${it.destination}/${it.prefixLength}" },
                            "with_ip_filter_base" to true,
                        ),
                    )
                }
            }

            // Exclusions run in a fixed order: server IPs, local networks, then the subnet
            // detected from the context. Build returns a Result instead of throwing.
            val builderResult =
                configBuilder
                    .addServerExclusions(excludedServerIPs)
                    .addLocalNetworkExclusions()
                    .addDynamicLocalSubnetExclusion(connectionManager.context)
                    .build()

            if (builderResult.isFailure) {
                logError(
                    scope,
                    "Failed to create VPN configuration",
                    mapOf("error" to (builderResult.exceptionOrNull()?.message ?: "unknown")),
                )
                return ""
            }

            // getOrThrow cannot throw here, because the failure case returned above; the same
            // holds for establishResult below.
            val vpnConfig = builderResult.getOrThrow()
            val establishResult = vpnManager.establishInterface(vpnConfig)

            if (establishResult.isFailure) {
                logError(
                    scope,
                    "Failed to establish VPN interface",
                    mapOf("error" to (establishResult.exceptionOrNull()?.message ?: "unknown")),
                )
                return ""
            }

            val tunInterface = establishResult.getOrThrow()

            logInfo(
                scope,
                "VPN interface established successfully",
                mapOf(
                    "interface_fd" to tunInterface.fd,
                    "local_ip" to tunInterfaceIP,
                ),
            )

            // Protection runs after the interface exists. A failure only logs a warning, and the
            // call still goes on to data flow and returns the IP.
            val protectResult = connection.protectSocket()
            if (protectResult) {
                logInfo(scope, "UDP socket protected successfully after VPN creation")
            } else {
                logWarn(scope, "Failed to protect UDP socket - may cause routing loops")
            }

            // The interface is stored before data flow starts. It is cleared again if the start
            // fails, so the manager holds it only after data flow has started successfully.
            connectionManager.currentTunInterface = tunInterface

            val dataFlowResult = connectionManager.startIntegratedDataFlow(tunInterface, connection)
            if (dataFlowResult.isFailure) {
                logError(
                    scope,
                    "Failed to start TUN data flow",
                    mapOf("error" to (dataFlowResult.exceptionOrNull()?.message ?: "unknown")),
                )
                // This path closes and clears the interface by hand instead of calling
                // cleanupTunnelResources, which only the exception handler uses.
                tunInterface.close()
                connectionManager.currentTunInterface = null
                return ""
            }

            // Start heartbeat manager after the UDP receiver is ready
            val currentServerForHeartbeat = connectionManager.currentServer
            // The server is read again here rather than reusing the earlier value. If it is null,
            // the heartbeat is skipped and logged as an error, but the call still returns the
            // tunnel IP as a success.
            if (currentServerForHeartbeat != null) {
                // The protocol state is read once and used only in the two log entries.
                val protocolState = currentProtocolHandler.getStateMachine().state
                logInfo(
                    scope,
                    "Starting heartbeat with protocol state check",
                    mapOf(
                        "server_id" to currentServerForHeartbeat.id,
                        "timing" to "after_udp_receiver_ready",
                        "current_server_available" to true,
                        "protocol_handler_available" to (
                            connectionManager.protocolHandler != null
                        ),
                        "protocol_state" to protocolState.name,
                    ),
                )

                // The heartbeat starts only after startIntegratedDataFlow has succeeded, so the
                // UDP receiver already exists when heartbeat packets begin.
                connectionManager.startHeartbeat(connection, currentServerForHeartbeat)
                logInfo(
                    scope,
                    "Heartbeat started after UDP receiver initialization",
                    mapOf(
                        "server_id" to currentServerForHeartbeat.id,
                        "heartbeat_manager_created" to (
                            connectionManager.heartbeatManager != null
                        ),
                        "heartbeat_manager_running" to
                            (connectionManager.heartbeatManager?.isHealthy() ?: false),
                        "protocol_state" to protocolState.name,
                    ),
                )
            } else {
                logError(
                    scope,
                    "CRITICAL: currentServer is null - heartbeat will NOT start",
                    mapOf(
                        "timing" to "after_udp_receiver_ready",
                        "current_server_available" to false,
                        "protocol_handler_available" to (
                            connectionManager.protocolHandler != null
                        ),
                        "note" to "This is the root cause of missing heartbeat packets",
                    ),
                )
            }

            // heartbeat_started reports only that a heartbeat manager exists, not whether it is
            // healthy.
            logInfo(
                scope,
                "VPN tunnel established successfully with integrated data flow",
                mapOf(
                    "tunnel_ip" to tunInterfaceIP,
                    "interface_fd" to tunInterface.fd,
                    "data_flow_active" to connectionManager.isDataFlowActive.get(),
                    "heartbeat_started" to (connectionManager.heartbeatManager != null),
                ),
            )

            return tunInterfaceIP
        } catch (e: Exception) {
            // Any exception from the steps above lands here, including one thrown after the
            // interface was stored on the manager.
            logError(
                scope,
                "Tunnel establishment exception",
                mapOf("error" to (e.message ?: "unknown")),
                e,
            )
            // Cleanup runs on every exception path before returning the empty failure result.
            connectionManager.cleanupTunnelResources()
            return ""
        }
    }
}
