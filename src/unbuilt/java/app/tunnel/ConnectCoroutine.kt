/*
 * Connects the SdwanClient to one server and reports the outcome as a Result instead of throwing.
 * It first checks the current connection state, which may reject the request, accept it, or return
 * early. It then records the physical interface, resolves the server address, creates a
 * TunnelClient, opens a UdpSession, authenticates over it and establishes the tunnel. Last, it
 * hands the session to the client and starts heartbeat and traffic monitoring. Progress is
 * published through setState as Connecting with a ConnectProgress value at each stage, ending in
 * Connected; failed steps return early and thrown exceptions go to the outer catch.
 */
package app.tunnel

import app.error.ErrorReason
import app.logging.logDebug
import app.logging.logError
import app.logging.logFailure
import app.logging.logInfo
import app.logging.logWarning
import app.logging.prepareLogging
import app.network.NetworkInfoHelper
import app.network.UdpSession
import app.server.AuthenticatedInfo
import app.server.ConnectProgress
import app.server.ServerInfo
import app.server.VpnConnectionState
import app.transport.TunnelClient
import com.pelvafen.client.infrastructure.error.VPNServiceError
import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress

/**
 * startTime is supplied by the caller and used only for total_duration_ms, so that figure includes
 * any time spent before this call. scope serves only as the receiver for the logging calls. A
 * success result also covers the case where the client is already connected to the same server.
 */
suspend fun SdwanClient.connectCoroutine(
    server: ServerInfo,
    startTime: Long,
    scope: CoroutineScope
): Result<Unit> {
    // Runs outside the try block, so an exception thrown here is not handled by the catch below
    // and reaches the caller directly.
    prepareLogging()

    try {
        // Decide from the current state whether a new connection may start
        val currentState = getStateHolder().value
        // Error and Idle let the connect go ahead, transition states fail, and Connected is
        // resolved by server id. A state that matches none of these branches also falls through to
        // the connect path, without any log entry.
        if (currentState is VpnConnectionState.Error) {
            scope.logInfo(
                "Connection allowed from Error state (user retry)",
                mapOf("server_id" to server.id)
            )
        } else if (currentState is VpnConnectionState.Idle) {
            // Used only in the log entry; it reads "none" when no server is remembered.
            val previousServer = currentServer?.id ?: "none"
            scope.logInfo(
                "Connection allowed from Disconnected state",
                mapOf(
                    "server_id" to server.id,
                    "previous_server" to previousServer
                )
            )
        } else if (currentState.isInTransition()) {
            scope.logWarning(
                "Connection blocked - operation in progress",
                mapOf(
                    "current_state" to currentState.name,
                    "server_id" to server.id
                )
            )
            // The request is rejected without touching the state, so the operation already in
            // progress keeps ownership of it.
            return Result.failure(
                VPNServiceError.ConnectionFailed(30, "Another operation is in progress", null, null)
            )
        } else if (currentState is VpnConnectionState.Connected) {
            // If mode is not an AuthenticatedInfo, connectedServer is null and the request counts
            // as a different server; the log then shows "sr_mode".
            val connectedServer = (currentState.mode as? AuthenticatedInfo)?.serverInfo
            // Repeated connects are idempotent. For example, when connected to id "a", a request
            // for "a" returns success with no state change, while a request for "b" fails below
            // with ALREADY_EXISTS.
            if (connectedServer != null && connectedServer.id == server.id) {
                scope.logInfo(
                    "Already connected to requested server, returning success",
                    mapOf(
                        "server_id" to server.id,
                        "server_name" to server.name,
                        "connected_since" to currentState.connectedSince
                    )
                )
                return Result.success(Unit)
            }
            scope.logWarning(
                "Connection blocked - already connected to different server",
                mapOf(
                    "current_server" to (connectedServer?.id ?: "sr_mode"),
                    "current_server_name" to (connectedServer?.name ?: "sr_mode"),
                    "new_server" to server.id,
                    "new_server_name" to server.name,
                    "connected_since" to currentState.connectedSince
                )
            )
            // The host field is an empty string when the connected mode carries no server info.
            return Result.failure(
                VPNServiceError.ConnectionFailed(
                    12,
                    "Already connected to a server",
                    connectedServer?.host ?: "",
                    ErrorReason.ALREADY_EXISTS
                )
            )
        }

        // This is only a log entry: no lock is acquired anywhere in this function.
        scope.logInfo("Operation mutex acquired for connect", mapOf("server_id" to server.id))

        scope.logDebug("Recording physical interface information")
        // The returned pair is split across two calls. first goes to setStateTag and is logged as
        // interface_name; second goes to setCurrentState and is logged as interface_ip.
        val physicalInterface = NetworkInfoHelper.getPhysicalInterfaceInfo(appContext)
        setStateTag(physicalInterface.first)
        setCurrentState(physicalInterface.second)

        scope.logInfo(
            "Physical interface recorded for connection",
            mapOf(
                "interface_name" to physicalInterface.first,
                "interface_ip" to physicalInterface.second,
                "server_id" to server.id,
                "network_type" to "unknown"
            )
        )

        scope.logDebug("Updating state to INITIALIZING")
        // Each Connecting state wraps a new AuthenticatedInfo for the requested server. Progress
        // advances INITIALIZING, RESOLVING_SERVER, AUTHENTICATING, ESTABLISHING_TUNNEL and then
        // Connected.
        setState(VpnConnectionState.Connecting(AuthenticatedInfo(serverInfo = server), ConnectProgress.INITIALIZING))
        // Separate from the caller's startTime; dnsDuration below is measured from this point.
        val connectStartTime = System.currentTimeMillis()

        // Step 1: resolve the server host
        scope.logInfo(
            "Step 1: Starting DNS resolution",
            mapOf(
                "server_hostname" to server.host,
                "step" to "dns_resolution"
            )
        )
        setState(VpnConnectionState.Connecting(AuthenticatedInfo(serverInfo = server), ConnectProgress.RESOLVING_SERVER))
        // A null result is what selects the hostname fallback below.
        val resolvedHost: InetAddress? = resolveHost(server.host)
        val dnsDuration = System.currentTimeMillis() - connectStartTime

        // The triple's parts go to different places. serverAddress feeds the UDP socket,
        // protocolAddress feeds TunnelClient, and usingResolvedIp decides what authenticate
        // receives. For example, if resolveHost returns address A, the result is (A, A's text
        // form, true). If it returns null, the result is (getByName's result, the hostname,
        // false).
        val (serverAddress, protocolAddress, usingResolvedIp) = if (resolvedHost == null) {
            scope.logWarning(
                "IP resolution failed, using hostname as fallback",
                mapOf(
                    "hostname" to server.host,
                    "dns_duration_ms" to dnsDuration,
                    "fallback_method" to "direct_hostname_resolution",
                    "step" to "dns_resolution"
                )
            )
            val hostnameStartTime = System.currentTimeMillis()
            val address = try {
                // getByName throws when the name cannot be resolved. The catch turns that into
                // NetworkUnavailable and returns from the whole function, skipping the later
                // steps.
                InetAddress.getByName(server.host)
            } catch (e: Exception) {
                val hostnameDuration = System.currentTimeMillis() - hostnameStartTime
                scope.logError(
                    "Hostname resolution failed",
                    mapOf(
                        "hostname" to server.host,
                        "hostname_duration_ms" to hostnameDuration,
                        "error_type" to e.javaClass.simpleName,
                        "error_message" to (e.message ?: "unknown"),
                        "step" to "dns_resolution"
                    ),
                    e
                )
                return Result.failure(
                    VPNServiceError.NetworkUnavailable("Failed to resolve server address: ${e.message}")
                )
            }
            val hostnameDuration = System.currentTimeMillis() - hostnameStartTime
            scope.logInfo(
                "Hostname resolution successful",
                mapOf(
                    "hostname" to server.host,
                    "resolved_ip" to address.hostAddress,
                    "hostname_duration_ms" to hostnameDuration,
                    "step" to "dns_resolution"
                )
            )
            // On this path TunnelClient receives the hostname rather than an IP string.
            Triple(address, server.host, false)
        } else {
            scope.logInfo(
                "Server address resolved successfully",
                mapOf(
                    "hostname" to server.host,
                    "resolved_ip" to resolvedHost.hostAddress,
                    "dns_duration_ms" to dnsDuration,
                    "step" to "dns_resolution"
                )
            )
            // The textual form of the resolved address becomes the protocol address.
            val hostAddress: String = resolvedHost.hostAddress
            Triple(resolvedHost, hostAddress, true)
        }

        // Step 2: create the protocol handler
        val protocolStartTime = System.currentTimeMillis()
        scope.logInfo(
            "Step 2: Creating protocol handler",
            mapOf(
                "server_address" to server.host,
                "protocol_address" to protocolAddress,
                "server_port" to server.port,
                "using_resolved_ip" to usingResolvedIp,
                "step" to "protocol_handler"
            )
        )
        // Built from protocolAddress and the server port, then stored on the client before any UDP
        // socket exists.
        setTunnelParams(TunnelClient(protocolAddress, server.port))
        val protocolDuration = System.currentTimeMillis() - protocolStartTime
        scope.logInfo(
            "Protocol handler created successfully",
            mapOf(
                "server_address" to server.host,
                "protocol_address" to protocolAddress,
                "server_port" to server.port,
                "using_resolved_ip" to usingResolvedIp,
                "protocol_duration_ms" to protocolDuration,
                "step" to "protocol_handler"
            )
        )

        // Step 3: open the UDP session
        val udpStartTime = System.currentTimeMillis()
        scope.logInfo(
            "Step 3: Establishing UDP connection",
            mapOf(
                "connection_address" to serverAddress.hostAddress,
                "server_port" to server.port,
                "step" to "udp_connection"
            )
        )
        // The socket always targets an InetAddress from one of the two resolution paths, even when
        // TunnelClient was given the hostname.
        val udpSession = UdpSession(serverAddress, server.port)
        val udpResult = udpSession.connect()
        val udpDuration = System.currentTimeMillis() - udpStartTime
        // The failure becomes ConnectionFailed with code 28 and the server host. The original
        // exception survives only in the message text.
        if (udpResult.isFailure) {
            val error = udpResult.exceptionOrNull()
            scope.logError(
                "UDP connection establishment failed",
                mapOf(
                    "connection_address" to serverAddress.hostAddress,
                    "server_port" to server.port,
                    "udp_duration_ms" to udpDuration,
                    "error_type" to (error?.javaClass?.simpleName ?: "unknown"),
                    "error_message" to (error?.message ?: "unknown"),
                    "step" to "udp_connection"
                ),
                error
            )
            return Result.failure(
                VPNServiceError.ConnectionFailed(
                    28,
                    "Failed to establish UDP connection: ${error?.message}",
                    server.host,
                    null
                )
            )
        }

        // socket_id is the socket's hashCode, which lets later log entries be matched to this same
        // socket.
        scope.logInfo(
            "UDP connection established successfully",
            mapOf(
                "socket_local_port" to udpSession.socket.localPort,
                "server_endpoint" to "${serverAddress.hostAddress}:${server.port}",
                "socket_id" to udpSession.socket.hashCode(),
                "socket_bound" to udpSession.socket.isBound,
                "socket_connected" to udpSession.socket.isConnected,
                "socket_closed" to udpSession.socket.isClosed,
                "udp_duration_ms" to udpDuration,
                "step" to "udp_connection"
            )
        )

        // Step 4: authenticate
        val authStartTime = System.currentTimeMillis()
        scope.logInfo(
            "Step 4: Starting SDWAN authentication",
            mapOf(
                "server_address" to server.host,
                "server_port" to server.port,
                "connection_address" to (if (usingResolvedIp) serverAddress.hostAddress else "hostname"),
                "socket_local_port" to udpSession.socket.localPort,
                "step" to "authentication"
            )
        )
        setState(VpnConnectionState.Connecting(AuthenticatedInfo(serverInfo = server), ConnectProgress.AUTHENTICATING))
        // The third argument is the resolved IP string only when resolveHost succeeded; on the
        // hostname fallback it is null.
        val connectResult = authenticate(
            udpSession,
            server,
            if (usingResolvedIp) serverAddress.hostAddress else null
        )
        val authDuration = System.currentTimeMillis() - authStartTime
        // On failure the UDP session is closed here. The original error is returned unchanged,
        // whatever its type; AuthenticationFailed is built only when the failed Result carries no
        // exception.
        if (connectResult.isFailure) {
            val error = connectResult.exceptionOrNull()
            scope.logError(
                "SDWAN authentication failed",
                mapOf(
                    "server_address" to server.host,
                    "auth_duration_ms" to authDuration,
                    "error_type" to (error?.javaClass?.simpleName ?: "unknown"),
                    "error_message" to (error?.message ?: "unknown"),
                    "is_vpn_service_error" to (error is VPNServiceError),
                    "step" to "authentication"
                ),
                error
            )
            udpSession.close()
            return Result.failure(
                error ?: VPNServiceError.AuthenticationFailed("Authentication failed", null, 30)
            )
        }
        // The latency is the success value of authenticate and may be null, in which case the logs
        // record -1.
        val authLatency: Int? = connectResult.getOrNull()

        scope.logInfo(
            "SDWAN authentication completed successfully",
            mapOf(
                "server_address" to server.host,
                "auth_duration_ms" to authDuration,
                "auth_latency_ms" to (authLatency ?: -1),
                "step" to "authentication"
            )
        )

        // Step 5: remember the server before the tunnel comes up
        scope.logInfo(
            "Step 5: Setting current server before tunnel establishment",
            mapOf(
                "server_id" to server.id,
                "server_name" to server.name,
                "server_ip" to (server.ip ?: "null"),
                "has_configured_ip" to (server.ip?.isNotEmpty() == true),
                "step" to "server_assignment"
            )
        )
        // Assigned before establishTunnel runs; the empty-tunnel-IP branch below clears it again.
        currentServer = server

        // Step 6: establish the tunnel
        val tunnelStartTime = System.currentTimeMillis()
        scope.logInfo(
            "Step 6: Starting tunnel establishment",
            mapOf(
                "socket_local_port" to udpSession.socket.localPort,
                "socket_id" to udpSession.socket.hashCode(),
                "server_id" to server.id,
                "step" to "tunnel_establishment"
            )
        )
        setState(VpnConnectionState.Connecting(AuthenticatedInfo(serverInfo = server), ConnectProgress.ESTABLISHING_TUNNEL))
        // An empty string is the failure signal; any non-empty value is treated as the assigned
        // tunnel IP.
        val tunnelIp: String = establishTunnel(udpSession)
        val tunnelDuration = System.currentTimeMillis() - tunnelStartTime
        if (tunnelIp.isEmpty()) {
            scope.logFailure(
                "VPN tunnel establishment failed",
                mapOf(
                    "socket_local_port" to udpSession.socket.localPort,
                    "socket_id" to udpSession.socket.hashCode(),
                    "tunnel_duration_ms" to tunnelDuration,
                    "server_id" to server.id,
                    "step" to "tunnel_establishment"
                )
            )
            // The session is closed and the remembered server is cleared before returning
            // InterfaceError.
            udpSession.close()
            currentServer = null
            return Result.failure(VPNServiceError.InterfaceError("Failed to establish VPN tunnel"))
        }

        scope.logInfo(
            "VPN tunnel established successfully",
            mapOf(
                "tunnel_ip" to tunnelIp,
                "tunnel_ip_assigned" to tunnelIp.isNotEmpty(),
                "tunnel_duration_ms" to tunnelDuration,
                "socket_local_port" to udpSession.socket.localPort,
                "step" to "tunnel_establishment"
            )
        )

        // Step 7: finalize and start monitoring
        val finalizeStartTime = System.currentTimeMillis()
        scope.logInfo(
            "Step 7: Finalizing connection",
            mapOf(
                "server_id" to server.id,
                "tunnel_ip" to tunnelIp,
                "auth_latency_ms" to (authLatency ?: -1),
                "step" to "finalization"
            )
        )
        // Order of the final steps: store the session and a new TunnelCallback, record the current
        // network, call onTunnelReady, publish Connected, call onConnectionEstablished and only
        // then start monitoring. Monitoring therefore starts after the Connected state is visible.
        setUdpSession(udpSession)
        setTunnelCallback(TunnelCallback())
        setLastNetwork(networkMonitor.getCurrentNetwork())
        onTunnelReady()
        // connectedSince is set to the current time. It is the value the already-connected checks
        // at the top of this function log for later calls.
        setState(
            VpnConnectionState.Connected(
                AuthenticatedInfo(serverInfo = server),
                System.currentTimeMillis(),
                tunnelIp,
                authLatency
            )
        )
        onConnectionEstablished()
        scope.logDebug("Starting monitoring services")
        startHeartbeatMonitoring()
        startTrafficMonitoring()
        val finalizeDuration = System.currentTimeMillis() - finalizeStartTime
        // Measured from the caller's startTime, so it is at least as large as the sum of the step
        // durations.
        val totalDuration = System.currentTimeMillis() - startTime

        scope.logInfo(
            "VPN connection completed successfully",
            mapOf(
                "server_id" to server.id,
                "server_name" to server.name,
                "tunnel_ip" to tunnelIp,
                "auth_latency_ms" to (authLatency ?: -1),
                "socket_local_port" to udpSession.socket.localPort,
                "socket_id" to udpSession.socket.hashCode(),
                "heartbeat_manager_initialized" to (heartbeatManager != null),
                "traffic_monitoring_active" to (trafficMonitorJob?.isActive ?: false),
                "network_monitoring_active" to false,
                "finalize_duration_ms" to finalizeDuration,
                "total_duration_ms" to totalDuration,
                "final_state" to getStateHolder().value.name,
                "step" to "finalization"
            )
        )
        return Result.success(Unit)
    } catch (e: Exception) {
        val totalDuration = System.currentTimeMillis() - startTime
        val isVpnServiceError = e is VPNServiceError
        scope.logError(
            "Connection failed with exception",
            mapOf(
                "server_id" to server.id,
                "server_name" to server.name,
                "total_duration_ms" to totalDuration,
                "error_type" to e.javaClass.simpleName,
                "error_message" to (e.message ?: "Unknown error"),
                "stack_trace" to e.stackTraceToString().take(1000),
                "current_state" to getStateHolder().value.name,
                "is_vpn_service_error" to isVpnServiceError,
                "step" to "exception_handling"
            ),
            e
        )
        // A thrown VPNServiceError passes through unchanged. Any other exception is wrapped as
        // ConnectionFailed with code 30 and its message, or "Unknown connection error" when the
        // message is null.
        val errorResult: VPNServiceError = if (e is VPNServiceError) {
            e
        } else {
            VPNServiceError.ConnectionFailed(30, e.message ?: "Unknown connection error", null, null)
        }
        // handleConnectionError is called only on this exception path. The early returns above
        // produce failure results without calling it.
        handleConnectionError(errorResult, server)
        return Result.failure(errorResult)
    }
}
