/*
 * Brings up the VPN interface once the protocol client reports data readiness, then starts packet
 * forwarding and the heartbeat. TunnelEstablisher.establish reads the tunnel IP, gateway, MTU and
 * DNS from protocolClient and lets saved settings and the current server's configured IP override
 * them. It then gathers the IPs to exclude, builds a VpnManager config, applies it through
 * service.tunInterface, protects the UDP socket and starts data flow. Callers tell failure by an
 * empty result string. The order matters: the interface must exist before data flow starts, and
 * the heartbeat starts only after data flow succeeds.
 */
package app.tunnel

import app.network.UdpSession
import app.network.isValidIPv4Address
import app.network2.VpnManager
import app.tunnel2.StateRegistry
import app.util.HeaderParser
import app.vpn.RoutingMode
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

/**
 * TunnelEstablisher
 * Handles tunnel establishment after successful protocol connection
 */
class TunnelEstablisher(
    private val service: SdwanClient,
    private val udpSession: UdpSession,
) {
    
    /**
     * Establishes the VPN tunnel with interface configuration and data transfer
     * Returns the TUN IP, or an empty string on failure
     */
    suspend fun establish(scope: CoroutineScope): String {
        // This call sits outside the try, so an exception from it reaches the caller directly and
        // never runs the stopTunnel cleanup in the catch block.
        Logger2.ensureInitialized()
        try {
            Logger2.info(
                scope,
                "Establishing VPN tunnel with interface and data flow"
            )
            
            // The client is read once into a local, so the readiness check, the address fields and
            // the later stateMachine access all use the same instance even if
            // service.protocolClient changes meanwhile.
            val protocolClient = service.protocolClient
            
            // This is the precondition for everything below: without a connected, data-ready
            // client there are no OPENACK values to build the interface from.
            if (protocolClient == null || !protocolClient.isDataReady()) {
                Logger2.error(scope, "Failed to establish VPN tunnel - protocol not connected or not initialized")
                return ""
            }
            
            var tunnelIP = protocolClient.ipAddress ?: "10.0.0.1"
            // The gateway appears only in the configuration log below; it is not passed into the
            // VPN config.
            val gatewayIP = protocolClient.gateway ?: "10.0.0.1"
            
            // MTU configuration (Auto/Custom mode)
            val routingConfig = service.settings.load()
            // Example: mode "custom" with customMtu 1500 gives 1500, while customMtu 9500 falls
            // back to protocolClient.mtu, or 1400 if that is null. Any mode string other than
            // "custom" takes the OPENACK value directly.
            val tunMTU = if (routingConfig.mtuMode == "custom") {
                // Custom MTU mode
                val customMtu = routingConfig.customMtu
                // The range is inclusive at both ends, so 576 and 9000 are both accepted.
                if (customMtu in 576..9000) {
                    Logger2.info(scope, "Using custom MTU", mapOf(
                        "mtu" to customMtu
                    ))
                    customMtu
                } else {
                    // Validation failed - fallback to OPENACK MTU
                    val openAckMtu = protocolClient.mtu ?: 1400
                    Logger2.warn(scope, "Custom MTU out of range, using OPENACK MTU", mapOf(
                        "custom_mtu" to customMtu
                    ))
                    openAckMtu
                }
            } else {
                // Auto mode: Use MTU from OPENACK
                val mtu = protocolClient.mtu ?: 1400
                mtu
            }
            
            // These two values are used only by the auto DNS branch below.
            val dns1 = protocolClient.dns1
            val dns2 = protocolClient.dns2
            
            // DNS configuration based on dns_mode
            val dnsList = when (routingConfig.dnsMode) {
                "custom" -> {
                    // Custom DNS mode
                    val customDns = mutableListOf<String>()
                    // Blank entries are skipped, so if both custom fields are blank the list is
                    // empty and no fallback to the OPENACK servers happens.
                    if (routingConfig.customDns1.isNotBlank()) {
                        customDns.add(routingConfig.customDns1)
                    }
                    if (routingConfig.customDns2.isNotBlank()) {
                        customDns.add(routingConfig.customDns2)
                    }
                    Logger2.info(scope, "Using custom DNS servers", mapOf(
                        "dns_servers" to customDns.toString()
                    ))
                    customDns
                }
                "disabled" -> {
                    // DNS disabled
                    Logger2.info(scope, "DNS disabled by user configuration")
                    // An empty list here still flows into createFromList, which turns it into the
                    // connection DNS parameters.
                    emptyList()
                }
                else -> {
                    // Auto mode: Use DNS from OPENACK with fallback
                    val resolved1 = { reason: String ->
                        Logger2.debug(scope, "Using DNS server from OPENACK", mapOf(
                            "dns_server" to "Cloudflare Primary (1.1.1.1)",
                            "source" to reason
                        ))
                    }
                    val resolved2 = { reason: String ->
                        Logger2.debug(scope, "Using DNS server from OPENACK", mapOf(
                            "dns_server" to "Cloudflare Secondary (1.0.0.1)",
                            "source" to reason
                        ))
                    }
                    // The auto branch is any dnsMode other than "custom" or "disabled"; whatever
                    // HeaderParser returns becomes dnsList.
                    HeaderParser.resolveDnsServers(
                        onPrimary = resolved1,
                        onSecondary = resolved2,
                        dns1 = dns1,
                        dns2 = dns2,
                        ipFilterServer = service.ipFilterHolder
                    )
                }
            }
            
            // IP PRIORITY LOGIC
            // Priority: 1. Configured IP from ServerConfig, 2. TUN IP from OPENACK
            val currentServer = service.currentServer
            // This is null both when there is no current server and when the server has no ip set;
            // the check below treats null and "" the same way.
            val configuredIP = currentServer?.ip
            
            // DEBUG: Log current server state
            Logger2.info(scope, "Checking IP priority logic", mapOf(
                "current_server_id" to (currentServer?.serverId ?: "null"),
                "current_server_name" to (currentServer?.name ?: "null"),
                "configured_ip" to (configuredIP ?: "null"),
                "configured_ip_is_null" to (configuredIP == null),
                "configured_ip_is_empty" to (configuredIP?.isEmpty() ?: true),
                "openack_tunnel_ip" to tunnelIP
            ))
            
            if (configuredIP != null && configuredIP.isNotEmpty()) {
                Logger2.info(scope, "Configured IP exists, validating", mapOf(
                    "configured_ip" to configuredIP,
                    "is_valid_ipv4" to isValidIPv4Address(configuredIP)
                ))
                if (isValidIPv4Address(configuredIP)) {
                    Logger2.info(scope, "Using configured IP from serverlist for TUN interface", mapOf(
                        "ip" to configuredIP,
                        "server_id" to (currentServer?.serverId ?: "unknown"),
                        "priority" to "1_CONFIGURED"
                    ))
                    tunnelIP = configuredIP
                } else {
                    Logger2.warn(scope, "Configured IP from serverlist is invalid, falling back to OPENACK IP", mapOf(
                        "invalid_ip" to configuredIP,
                        "server_id" to (currentServer?.serverId ?: "unknown"),
                        "fallback_to" to tunnelIP
                    ))
                    if (!isValidIPv4Address(tunnelIP)) {
                        Logger2.error(scope, "OPENACK tunnel IP is also invalid", mapOf(
                            "invalid_ip" to tunnelIP
                        ))
                        return ""
                    }
                }
            } else {
                Logger2.info(scope, "No configured IP, using OPENACK IP", mapOf(
                    "configured_ip_null" to (configuredIP == null),
                    "configured_ip_empty" to (configuredIP?.isEmpty() ?: true),
                    "openack_ip" to tunnelIP,
                    "is_valid_ipv4" to isValidIPv4Address(tunnelIP)
                ))
                if (!isValidIPv4Address(tunnelIP)) {
                    Logger2.error(scope, "OPENACK tunnel IP is invalid", mapOf(
                        "invalid_ip" to tunnelIP
                    ))
                    return ""
                }
                Logger2.info(scope, "Using tunnel IP from OPENACK for TUN interface", mapOf(
                    "ip" to tunnelIP,
                    "priority" to "2_OPENACK"
                ))
            }
            
            // The built params are used in three places: dnsServers supplies routes and logging,
            // while primary and secondary are applied only after the interface is up.
            val connectionParams = SdwanClient.createFromList(service, dnsList)
            
            val dnsServers = connectionParams.dnsServers
            
            // Log VPN interface details
            Logger2.info(scope, "VPN tunnel configuration retrieved", mapOf(
                "tunnel_ip" to tunnelIP,
                "gateway_ip" to gatewayIP,
                "dns_servers" to dnsServers.joinToString(","),
                "mtu" to tunMTU
            ))
            
            val tunInterface = service.tunInterface
            // This check comes before any VPN config is built or applied.
            if (tunInterface == null) {
                Logger2.error(scope, "VPN interface manager not available")
                return ""
            }
            
            // Gather exclusions for VPN (SR ingress IPs + server list)
            val excludedIPs = mutableListOf<String>()
            
            // Exclude the current server IP
            val currentServerIP = udpSession.address.hostAddress
            if (currentServerIP != null) {
                excludedIPs.add(currentServerIP)
                Logger2.debug(scope, "Added current server IP to exclusions", mapOf(
                    "ip" to currentServerIP
                ))
            } else {
                return ""
            }
            
            // Add SR ingress exclusions if available
            val ingressIPs = StateRegistry.snapshot()
            if (ingressIPs.isNotEmpty()) {
                try {
                    val srExcl = HeaderParser.collectExclusions(ingressIPs, FragHeader(service, 3))
                    for (ip in srExcl) {
                        if (!excludedIPs.contains(ip)) {
                            excludedIPs.add(ip)
                        }
                    }
                } catch (e: Exception) {
                    val failed = e.message
                    Logger2.warn(scope, "Failed to collect SR ingress exclusions", mapOf(
                        "error" to (failed ?: "unknown")
                    ))
                }
            }
            
            try {
                // Add server list IPs to exclusions (if available)
                val serverListIPs = (service.networkMonitor as ConnectionContext).cachedServerIps
                for (ip in serverListIPs) {
                    if (!excludedIPs.contains(ip)) {
                        excludedIPs.add(ip)
                    }
                }
                Logger2.info(scope, "Added cached server IPs to exclusions", mapOf(
                    "cached_server_ips" to serverListIPs.size,
                    "total_excluded_ips" to excludedIPs.size
                ))
            } catch (e: Exception) {
                val serverListError = e.message
                Logger2.warn(scope, "Failed to get server list for exclusions, using current server only", mapOf(
                    "error" to (serverListError ?: "unknown")
                ))
            }
            
            Logger2.info(scope, "Applying routing configuration to VPN", mapOf(
                "mode" to routingConfig.mode.value,
                "custom_routes_count" to routingConfig.customRoutes.size,
                "custom_routes" to routingConfig.customRoutes.toString()
            ))
            
            // Always set a server address; use a placeholder when the server has none
            val fallbackIP = if (currentServer != null) {
                // The server name, not an IP, becomes the server address. Example: a null or blank
                // serverName, or no current server at all, yields "server.placeholder".
                val serverIP = currentServer.serverName
                // If the address is null or blank, use a placeholder
                if (serverIP.isNullOrBlank()) "server.placeholder" else serverIP
            } else {
                "server.placeholder"
            }
            
            // Create VPN configuration
            val config = VpnManager.defaultConfig().apply {
                // Use the finally selected tunnelIP (from ServerConfig or OPENACK)
                localIp = tunnelIP
                // Inside apply, this refers to the config being built, so the config object is
                // passed as the log source.
                Logger2.debug(this, "Set local IP: $tunnelIP")
                
                // Configure VPN interface address
                serverAddress = fallbackIP
                Logger2.debug(this, "Set server address: $fallbackIP")
                
                // Pass routes for the DNS servers
                setRoutes(dnsServers)
                
                setMtu(tunMTU)
                
                // Any mode other than CUSTOM or IPFILTER takes the global branch.
                when (routingConfig.mode) {
                    RoutingMode.CUSTOM -> {
                        applyRoutingMode(RoutingMode.CUSTOM)
                        // In custom mode, setRouteSelection runs before the custom routes are
                        // added, so those routes are layered on top of whatever it sets.
                        service.setRouteSelection(this)

                        val parsedRoutes = routingConfig.parseRoutes()

                        // Apply custom routes on top of the IP filter base
                        for (route in parsedRoutes) {
                            // Note the argument order here: prefix length first, then destination.
                            addRoute(route.prefixLength, route.destination)
                        }

                        Logger2.info(scope, "Applied custom routing mode", mapOf(
                            "routes_applied" to parsedRoutes.size,
                            "routes" to parsedRoutes.map { "${it.destination}/${it.prefixLength}" },
                            "with_ip_filter_base" to true
                        ))
                    }
                    RoutingMode.IPFILTER -> {
                        applyRoutingMode(RoutingMode.IPFILTER)
                        // This branch adds no routes of its own; only what setRouteSelection
                        // applies is used.
                        service.setRouteSelection(this)

                        // Server mode: Apply ONLY the rules sent by the server
                        // No custom routes added to respect server's IP Filter configuration

                        Logger2.info(scope, "Applied IP filter routing mode (server-provided rules)")
                    }
                    else -> {
                        // Global ALL mode - replace routes with the wildcard defaults
                        routingMode = RoutingMode.ALL
                        // Clearing first ensures that only the wildcard routes remain in global
                        // mode.
                        routes.clear()
                        routes.addAll(VpnManager.wildcardRoutes)
                        Logger2.debug(this, "Configured for global routing")

                        Logger2.info(scope, "Applied global routing mode (all traffic through VPN, no IP filter rules)")
                    }
                }
                
                // Exclude server IPs from the tunnel
                addExclusions(excludedIPs)
                
                // Add private network routes as exclusions so local LAN traffic bypasses the VPN
                localExclusions.addAll(VpnManager.reservedRoutes)
                Logger2.debug(this, "Added local network exclusions")
                
                // Apply app-specific settings from the service context
                applyContext(service.appContext)
            }
            
            // Apply configuration and get the tunnel file descriptor
            val buildResult = config.build()
            if (buildResult.isFailure) {
                Logger2.error(scope, "Failed to create VPN configuration", mapOf(
                    "error" to (buildResult.exceptionOrNull()?.message ?: "unknown")
                ))
                return ""
            }
            val builtConfig = buildResult.getOrNull()!!
            // Applying the config produces the interface handle. On failure the method returns an
            // empty string without calling stopTunnel.
            val vpnInterfaceResult = tunInterface.applyConfig(builtConfig)
            if (vpnInterfaceResult.isFailure) {
                Logger2.error(scope, "Failed to establish VPN interface", mapOf(
                    "error" to (vpnInterfaceResult.exceptionOrNull()?.message ?: "unknown")
                ))
                return ""
            }
            val vpnInterface = vpnInterfaceResult.getOrNull()!!
            
            Logger2.info(scope, "VPN interface established successfully", mapOf(
                "interface_fd" to vpnInterface.fd,
                "local_ip" to tunnelIP
            ))
            
            // Connection parameters are applied only once the interface exists.
            SdwanClient.applyConnectionParams(
                service,
                connectionParams.primary,
                connectionParams.secondary,
                service.connectionOptions().value()
            )
            
            // The socket is protected after the VPN is created. A failed protect only logs a
            // warning, and establishment continues.
            if (!udpSession.protect()) {
                Logger2.warn(scope, "Failed to protect UDP socket - may cause routing loops")
            } else {
                Logger2.info(scope, "UDP socket protected successfully after VPN creation")
            }
            
            // Start data transfer between VPN interface and encrypted tunnel
            service.vpnInterface = vpnInterface
            // The interface is stored on the service before data flow starts. On failure it is
            // closed and the field reset to null, so the service does not keep a closed interface.
            val dataFlowResult = SdwanClient.startDataFlow(service, vpnInterface, udpSession)
            if (dataFlowResult.isFailure) {
                Logger2.error(scope, "Failed to start TUN data flow", mapOf(
                    "error" to (dataFlowResult.exceptionOrNull()?.message ?: "unknown")
                ))
                vpnInterface.close()
                service.vpnInterface = null
                return ""
            }
            
            // Start the heartbeat once the UDP receiver is ready
            val activeServer = service.currentServer
            if (activeServer != null) {
                val stateMachine = protocolClient.stateMachine
                // The state is read under the state machine's lock and is used only for the log
                // entries below.
                val protocolState = synchronized(stateMachine.lock) {
                    stateMachine.state
                }
                Logger2.info(scope, "Starting heartbeat with protocol state check", mapOf(
                    "server_id" to activeServer.serverId,
                    "timing" to "after_udp_receiver_ready",
                    "current_server_available" to true,
                    "protocol_handler_available" to (service.protocolClient != null),
                    "protocol_state" to protocolState.name
                ))
                service.startHeartbeat(udpSession, activeServer)
                Logger2.info(scope, "Heartbeat started after UDP receiver initialization", mapOf(
                    "server_id" to activeServer.serverId,
                    "heartbeat_manager_created" to (service.heartbeatManager != null),
                    "heartbeat_manager_running" to (service.heartbeatManager?.isRunning() ?: false),
                    "protocol_state" to protocolState.name
                ))
            } else {
                Logger2.error(scope, "CRITICAL: currentServer is null - heartbeat will NOT start", mapOf(
                    "timing" to "after_udp_receiver_ready",
                    "current_server_available" to false,
                    "protocol_handler_available" to (service.protocolClient != null),
                    "note" to "This is the root cause of missing heartbeat packets"
                ))
            }
            
            // dataFlowActive is read at this moment, so it reflects the data flow's state at the
            // time of logging.
            Logger2.info(scope, "VPN tunnel established successfully with integrated data flow", mapOf(
                "tunnel_ip" to tunnelIP,
                "interface_fd" to vpnInterface.fd,
                "data_flow_active" to service.dataFlowActive.get(),
                "heartbeat_started" to (service.heartbeatManager != null)
            ))
            
            // Return the TUN IP
            return tunnelIP
            
        } catch (e: Exception) {
            // Any Exception thrown by a step inside the try lands here.
            Logger2.error(scope, "Tunnel establishment exception", mapOf(
                "error" to (e.message ?: "unknown")
            ), e)
            // Only this path calls stopTunnel; the earlier empty-string returns do not.
            SdwanClient.stopTunnel(service)
            return ""
        }
    }
}
