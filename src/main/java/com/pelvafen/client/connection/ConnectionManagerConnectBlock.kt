/*
 * Runs one connect attempt to a single server as a fixed sequence. It first checks the manager's
 * current VPN state to decide whether to go ahead, then records the physical interface, resolves
 * the address, builds the protocol handler and UDP socket, authenticates, establishes the tunnel,
 * and finally publishes Connected and starts monitoring. Progress is reported by writing
 * successive Connecting states to the manager, and each step's products (interface info, protocol
 * handler, current server, socket) are written into the manager's shared fields as they become
 * available. Ordinary step failures return a failed Result and leave the state change to the
 * caller, while an unexpected exception goes through the manager's failure handler.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ConnectionProgress
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.infrastructure.error.VPNErrorCode
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.network.NetworkUtils
import com.pelvafen.client.network.UDPConnection
import com.pelvafen.client.protocol.SDWANProtocol
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress

/**
 * Holds the manager whose state and fields are read and written, the target server, and a
 * wall-clock start time in milliseconds that is used only for the total-duration figures logged on
 * success or in the exception handler.
 */
class ConnectionManagerConnectBlock(
    private val manager: ConnectionManager,
    private val server: ServerInfo,
    private val connectStartTime: Long
) {
    /**
     * Returns success when the target is already connected or when the whole sequence finishes,
     * and otherwise a failed Result carrying the error. Cancellation is the one case that escapes
     * as a thrown exception. The receiver scope is passed on to the tunnel block.
     */
    suspend operator fun CoroutineScope.invoke(): Result<Unit> {
        // Error and Disconnected always proceed. Any other state proceeds only if it passes both
        // checks in the else branch, and the in-progress check runs before the Connected check.
        try {
            // ★★★ RETRY 지원: Error 상태에서의 재시도 허용 ★★★
            // 현재는 Error 상태에서의 재연결도 허용
            val currentState = manager._state.value

            // Error 상태에서 재연결 시도는 허용 (사용자가 retry 버튼 클릭)
            if (currentState is VPNState.Error) {
                // Error proceeds exactly like Disconnected; the two branches differ only in what
                // they log.
                logInfo(
                    "Connection allowed from Error state (user retry)",
                    mapOf("server_id" to server.id)
                )
                // Error 상태에서 재연결 진행
            } else if (currentState is VPNState.Disconnected) {
                // previous_server is logged as none when the manager has no current server.
                logInfo(
                    "Connection allowed from Disconnected state",
                    mapOf(
                        "server_id" to server.id,
                        "previous_server" to (manager.currentServer?.id ?: "none")
                    )
                )
                // Disconnected 상태에서 새로운 연결 시도
            } else {

                // 다른 작업이 진행중일 때
                if (currentState.isOperationInProgress()) {
                    logWarn(
                        "Connection blocked - operation in progress",
                        mapOf(
                            "current_state" to currentState.flutterStatusString,
                            "server_id" to server.id
                        )
                    )
                    // Returns before any state or manager field is touched, so the running
                    // operation is left as it is.
                    return Result.failure(VPNServiceError.ConnectionFailed("Another operation is in progress"))
                }

                // ★★★ 이미 연결된 서버에 대한 중복 connect 체크 ★★★
                if (currentState is VPNState.Connected) {
                    // Servers are compared by id only, so two ServerInfo values with the same id
                    // count as the same server even if their other fields differ.
                    if (currentState.server.id == server.id) {
                        // 동일 서버로 이미 연결됨 - 성공으로 반환
                        logInfo(
                            "Already connected to requested server, returning success",
                            mapOf(
                                "server_id" to server.id,
                                "server_name" to server.getDisplayName(),
                                "connected_since" to currentState.connectedAt
                            )
                        )
                        // A repeated connect for the live server creates no new socket, state or
                        // monitoring; the existing connection is reported as success.
                        return Result.success(Unit) // 성공으로 처리
                    } else {
                        // 다른 서버로 이미 연결됨 - 에러 반환
                        logWarn(
                            "Connection blocked - already connected to different server",
                            mapOf(
                                "current_server" to currentState.server.id,
                                "current_server_name" to currentState.server.getDisplayName(),
                                "new_server" to server.id,
                                "new_server_name" to server.getDisplayName(),
                                "connected_since" to currentState.connectedAt
                            )
                        )
                        // Switching servers requires a disconnect first. The error carries the
                        // connected server's name and the ALREADY_EXISTS code, so it can be told
                        // apart from other connection failures.
                        return Result.failure(
                            VPNServiceError.ConnectionFailed(
                                "Already connected to a server",
                                currentState.server.serverName,
                                VPNErrorCode.ALREADY_EXISTS
                            )
                        )
                    }
                }
            }

            // Reached only when the state checks allow the attempt; from here on, every step can
            // change manager state or fields.
            logInfo(
                "Operation mutex acquired for connect",
                mapOf("server_id" to server.id)
            )

            // ★★★ 연결을 위한 물리적 인터페이스 정보 기록 ★★★
            logInfo("Recording physical interface information")

            // The interface name and IP are taken from a pair for the manager's context and stored
            // on the manager before any state change, so they describe the network as it was when
            // the attempt began.
            val (interfaceName, interfaceIP) = NetworkUtils.getPhysicalInterfaceInfo(manager.context)

            // 연결 시작 시점의 물리적 인터페이스 정보 저장
            manager.connectionPhysicalInterface = interfaceName
            manager.connectionPhysicalIP = interfaceIP

            // network_type is a fixed string and is not derived from the interface.
            logInfo(
                "Physical interface recorded for connection",
                mapOf(
                    "interface_name" to interfaceName,
                    "interface_ip" to interfaceIP,
                    "server_id" to server.id,
                    "network_type" to "unknown"
                )
            )

            // Step 1: Update state to INITIALIZING
            logInfo("Updating state to INITIALIZING")
            // This is the first state write of the attempt. After it, any failed Result leaves the
            // state at whichever Connecting step was last written.
            manager.updateVPNState(VPNState.Connecting(server, ConnectionProgress.INITIALIZING))

            // Step 2: Resolve server address
            val dnsStartTime = System.currentTimeMillis()
            logInfo(
                "Step 1: Starting DNS resolution",
                mapOf(
                    "server_hostname" to server.serverName,
                    "step" to "dns_resolution"
                )
            )

            manager.updateVPNState(VPNState.Connecting(server, ConnectionProgress.RESOLVING_SERVER))
            // A null result means resolution failed and selects the hostname fallback below.
            val serverIP = resolveServerAddress(manager, server.serverName)
            val dnsEndTime = System.currentTimeMillis()
            // For example, a start of 1000 and an end of 1250 give 250 ms, which is logged in
            // either branch.
            val dnsResolutionDuration = dnsEndTime - dnsStartTime

            // Each of these three vals is assigned exactly once in each branch: the address the
            // socket uses, the string the protocol handler gets, and a flag recording which branch
            // ran.
            val finalServerIP: InetAddress
            val connectionAddress: String
            val usingResolvedIP: Boolean

            // With a resolved IP, both the protocol handler and authentication get the numeric
            // address string. In the fallback they get the hostname and null respectively, while
            // the UDP socket always uses the InetAddress.
            if (serverIP != null) {
                logInfo(
                    "Server address resolved successfully", mapOf(
                        "hostname" to server.serverName,
                        "resolved_ip" to serverIP.hostAddress,
                        "dns_duration_ms" to dnsResolutionDuration,
                        "step" to "dns_resolution"
                    )
                )
                finalServerIP = serverIP
                connectionAddress = serverIP.hostAddress
                usingResolvedIP = true
            } else {
                logWarn(
                    "IP resolution failed, using hostname as fallback", mapOf(
                        "hostname" to server.serverName,
                        "dns_duration_ms" to dnsResolutionDuration,
                        "fallback_method" to "direct_hostname_resolution",
                        "step" to "dns_resolution"
                    )
                )

                // Fallback: Use hostname directly
                val fallbackStartTime = System.currentTimeMillis()
                // The fallback returns NetworkUnavailable without calling handleConnectionFailure;
                // connect() then moves the state from Connecting(RESOLVING_SERVER) to Error.
                finalServerIP = try {
                    // The fallback resolves through the platform resolver, and any exception it
                    // throws ends the attempt here.
                    InetAddress.getByName(server.serverName)
                } catch (e: Exception) {
                    // The fallback timing covers only the getByName call and is separate from the
                    // DNS duration already measured.
                    val fallbackEndTime = System.currentTimeMillis()
                    val fallbackDuration = fallbackEndTime - fallbackStartTime
                    logError(
                        "Hostname resolution failed", mapOf(
                            "hostname" to server.serverName,
                            "hostname_duration_ms" to fallbackDuration,
                            "error_type" to e.javaClass.simpleName,
                            "error_message" to (e.message ?: "unknown"),
                            "step" to "dns_resolution"
                        ), e
                    )
                    // The error is NetworkUnavailable rather than ConnectionFailed, so callers can
                    // tell an address failure apart; its message includes the resolver's exception
                    // message.
                    return Result.failure(VPNServiceError.NetworkUnavailable("Failed to resolve server address: ${e.message}"))
                }

                val fallbackEndTime = System.currentTimeMillis()
                val fallbackDuration = fallbackEndTime - fallbackStartTime

                logInfo(
                    "Hostname resolution successful", mapOf(
                        "hostname" to server.serverName,
                        "resolved_ip" to finalServerIP.hostAddress,
                        "hostname_duration_ms" to fallbackDuration,
                        "step" to "dns_resolution"
                    )
                )
                // finalServerIP now holds a resolved address, but the hostname is kept as the
                // protocol address and usingResolvedIP stays false.
                connectionAddress = server.serverName
                usingResolvedIP = false
            }

            // Step 3: Create protocol handler
            val protocolStartTime = System.currentTimeMillis()
            logInfo(
                "Step 2: Creating protocol handler", mapOf(
                    "server_address" to server.serverName,
                    "protocol_address" to connectionAddress,
                    "server_port" to server.serverPort,
                    "using_resolved_ip" to usingResolvedIP,
                    "step" to "protocol_handler"
                )
            )

            // The handler is stored on the manager at once, before the socket exists, so it stays
            // set on every later return path.
            manager.protocolHandler = SDWANProtocol(connectionAddress, server.serverPort)

            val protocolEndTime = System.currentTimeMillis()
            val protocolDuration = protocolEndTime - protocolStartTime
            logInfo(
                "Protocol handler created successfully", mapOf(
                    "server_address" to server.serverName,
                    "protocol_address" to connectionAddress,
                    "server_port" to server.serverPort,
                    "using_resolved_ip" to usingResolvedIP,
                    "protocol_duration_ms" to protocolDuration,
                    "step" to "protocol_handler"
                )
            )

            // Step 4: Create UDP socket connected to the server address
            val udpStartTime = System.currentTimeMillis()
            logInfo(
                "Step 3: Establishing UDP connection", mapOf(
                    "connection_address" to finalServerIP.hostAddress,
                    "server_port" to server.serverPort,
                    "step" to "udp_connection"
                )
            )

            // The socket targets finalServerIP and the server port. Its Result is checked below,
            // and an exception thrown from here instead would reach the catch block.
            val udpConnection = UDPConnection(finalServerIP, server.serverPort)
            val connectResult = udpConnection.connect()

            val udpEndTime = System.currentTimeMillis()
            val udpDuration = udpEndTime - udpStartTime
            // A UDP connect failure returns directly; no socket is stored on the manager and
            // connect() runs the failure handler.
            if (connectResult.isFailure) {
                val error = connectResult.exceptionOrNull()
                logError(
                    "UDP connection establishment failed", mapOf(
                        "connection_address" to finalServerIP.hostAddress,
                        "server_port" to server.serverPort,
                        "udp_duration_ms" to udpDuration,
                        "error_type" to (error?.javaClass?.simpleName ?: "unknown"),
                        "error_message" to (error?.message ?: "unknown"),
                        "step" to "udp_connection"
                    ), error
                )
                // The wrapped error keeps the server name and the underlying message. If the
                // Result holds no exception, the template renders the message as "null".
                return Result.failure(VPNServiceError.ConnectionFailed("Failed to establish UDP connection: ${error?.message}", server.serverName))
            }

            logInfo(
                "UDP connection established successfully", mapOf(
                    "socket_local_port" to udpConnection.socket.localPort,
                    "server_endpoint" to "${finalServerIP.hostAddress}:${server.serverPort}",
                    "socket_id" to udpConnection.socket.hashCode(),
                    "socket_bound" to udpConnection.socket.isBound,
                    "socket_connected" to udpConnection.socket.isConnected,
                    "socket_closed" to udpConnection.socket.isClosed,
                    "udp_duration_ms" to udpDuration,
                    "step" to "udp_connection"
                )
            )

            // Step 5: Authenticate with server
            val authStartTime = System.currentTimeMillis()
            // In the hostname case, only the literal word hostname is logged, not an address.
            logInfo(
                "Step 4: Starting SDWAN authentication", mapOf(
                    "server_address" to server.serverName,
                    "server_port" to server.serverPort,
                    "connection_address" to if (usingResolvedIP) finalServerIP.hostAddress else "hostname",
                    "socket_local_port" to udpConnection.socket.localPort,
                    "step" to "authentication"
                )
            )

            manager.updateVPNState(VPNState.Connecting(server, ConnectionProgress.AUTHENTICATING))

            // The last argument is the resolved IP string, or null when the hostname fallback was
            // used. On success the Result carries a latency that may be null.
            val authenticationResult = performAuthentication(
                manager,
                server,
                udpConnection,
                if (usingResolvedIP) finalServerIP.hostAddress else null
            )
            val authEndTime = System.currentTimeMillis()
            val authDuration = authEndTime - authStartTime

            // The socket has not been stored on the manager yet, so this path closes it here
            // before returning.
            if (authenticationResult.isFailure) {
                val error = authenticationResult.exceptionOrNull()

                logError(
                    "SDWAN authentication failed", mapOf(
                        "server_address" to server.serverName,
                        "auth_duration_ms" to authDuration,
                        "error_type" to (error?.javaClass?.simpleName ?: "unknown"),
                        "error_message" to (error?.message ?: "unknown"),
                        "is_vpn_service_error" to (error is VPNServiceError),
                        "step" to "authentication"
                    ), error
                )
                udpConnection.close()
                // The original error is passed on unchanged, so a VPNServiceError from
                // authentication keeps its type. AuthenticationFailed is used only when the failed
                // Result holds no exception.
                return Result.failure(error ?: VPNServiceError.AuthenticationFailed("Authentication failed"))
            }

            // This is null when authentication gave no latency. The logs substitute -1, but the
            // Connected state later receives the null as it is.
            val authLatency = authenticationResult.getOrNull()
            logInfo(
                "SDWAN authentication completed successfully", mapOf(
                    "server_address" to server.serverName,
                    "auth_duration_ms" to authDuration,
                    "auth_latency_ms" to (authLatency ?: -1),
                    "step" to "authentication"
                )
            )

            // 터널 설정 전에 server 속성을 먼저 설정
            val serverIpInfo = if (server.ip != null) server.ip else "null"
            // This is true only for a non-null, non-empty ip. A null ip gives false and
            // serverIpInfo "null"; an empty ip gives false and an empty serverIpInfo.
            val hasServerIpInfo = server.ip != null && server.ip.isNotEmpty()
            logInfo(
                "Step 5: Setting current server before tunnel establishment",
                mapOf(
                    "server_id" to server.id,
                    "server_name" to server.getDisplayName(),
                    "server_ip" to serverIpInfo,
                    "has_configured_ip" to hasServerIpInfo,
                    "step" to "server_assignment"
                )
            )
            // The server is recorded on the manager before the tunnel step runs. The
            // tunnel-failure path resets it to null, but the catch block does not.
            manager.currentServer = server

            // 터널 설정
            val tunnelStartTime = System.currentTimeMillis()
            logInfo(
                "Step 6: Starting tunnel establishment",
                mapOf(
                    "socket_local_port" to udpConnection.socket.localPort,
                    "socket_id" to udpConnection.socket.hashCode(),
                    "server_id" to server.id,
                    "step" to "tunnel_establishment"
                )
            )

            manager.updateVPNState(VPNState.Connecting(server, ConnectionProgress.ESTABLISHING_TUNNEL))

            // The tunnel block runs in the receiver scope with the authenticated socket and
            // returns the assigned tunnel IP. An empty string is treated as failure below, and
            // exceptions from the block go to the catch block.
            val allocatedTunnelIP = EstablishTunnelBlock(manager, udpConnection)(this)
            val tunnelEndTime = System.currentTimeMillis()
            val tunnelDuration = tunnelEndTime - tunnelStartTime

            // Any non-empty string counts as success; its format is not checked here.
            if (allocatedTunnelIP.isNotEmpty()) {
                logInfo(
                    "VPN tunnel established successfully",
                    mapOf(
                        "tunnel_ip" to allocatedTunnelIP,
                        "tunnel_ip_assigned" to (allocatedTunnelIP.isNotEmpty()),
                        "tunnel_duration_ms" to tunnelDuration,
                        "socket_local_port" to udpConnection.socket.localPort,
                        "step" to "tunnel_establishment"
                    )
                )

                val finalizationStartTime = System.currentTimeMillis()
                logInfo(
                    "Step 7: Finalizing connection", mapOf(
                        "server_id" to server.id,
                        "tunnel_ip" to allocatedTunnelIP,
                        "auth_latency_ms" to (authLatency ?: -1),
                        "step" to "finalization"
                    )
                )

                // 성공 시 연결 객체 저장
                manager.udpConnection = udpConnection

                val connectedAt = System.currentTimeMillis()
                // Connected is written only after manager.udpConnection has been assigned. Its
                // connectedAt is the value the duplicate-connect checks above log as
                // connected_since.
                manager.updateVPNState(
                    VPNState.Connected(
                        server = server,
                        connectedAt = connectedAt,
                        tunnelIP = allocatedTunnelIP,
                        latencyMs = authLatency
                    )
                )

                // 모니터링 서비스 시작
                logInfo("Starting monitoring services")
                // Monitoring starts only after Connected has been published. The two calls run in
                // this order, and their results are not checked here.
                manager.startTrafficMonitoring()
                manager.startNetworkInterfaceMonitoring()

                val finalizationEndTime = System.currentTimeMillis()
                val finalizationDuration = finalizationEndTime - finalizationStartTime
                // This is measured from the caller's start time, so it includes the state checks
                // and every step; for example, a start of 5000 and a current time of 7400 give
                // 2400 ms.
                val totalConnectionDuration = System.currentTimeMillis() - connectStartTime

                // final_state reads the manager's state again at logging time rather than reusing
                // the value just written.
                logInfo(
                    "VPN connection completed successfully",
                    mapOf(
                        "server_id" to server.id,
                        "server_name" to server.getDisplayName(),
                        "tunnel_ip" to allocatedTunnelIP,
                        "auth_latency_ms" to (authLatency ?: -1),
                        "socket_local_port" to udpConnection.socket.localPort,
                        "socket_id" to udpConnection.socket.hashCode(),
                        "heartbeat_manager_initialized" to (manager.heartbeatManager != null),
                        "traffic_monitoring_active" to (manager.trafficMonitoringJob?.isActive ?: false),
                        "network_monitoring_active" to false,
                        "finalize_duration_ms" to finalizationDuration,
                        "total_duration_ms" to totalConnectionDuration,
                        "final_state" to manager._state.value.flutterStatusString,
                        "step" to "finalization"
                    )
                )

                return Result.success(Unit)
            } else {
                logError(
                    "VPN tunnel establishment failed", mapOf(
                        "socket_local_port" to udpConnection.socket.localPort,
                        "socket_id" to udpConnection.socket.hashCode(),
                        "tunnel_duration_ms" to tunnelDuration,
                        "server_id" to server.id,
                        "step" to "tunnel_establishment"
                    )
                )
                // Closes the socket, which was never stored on the manager, and undoes the
                // currentServer assignment made before the tunnel step.
                udpConnection.close()
                manager.currentServer = null
                // Like the other early returns, this leaves the state as
                // Connecting(ESTABLISHING_TUNNEL) for connect() to move to Error; only the catch
                // block calls handleConnectionFailure.
                return Result.failure(VPNServiceError.InterfaceError("Failed to establish VPN tunnel"))
            }

        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being logged and passed
            // to handleConnectionFailure. CancellationException is itself an Exception, so this
            // catch must stay before the generic one.
            throw e
        } catch (e: Exception) {
            val totalConnectionDuration = System.currentTimeMillis() - connectStartTime

            // current_state records the Connecting step that had been reached when the exception
            // was thrown, before the failure handler changes the state.
            logError(
                "Connection failed with exception", mapOf(
                    "server_id" to server.id,
                    "server_name" to server.getDisplayName(),
                    "total_duration_ms" to totalConnectionDuration,
                    "error_type" to e.javaClass.simpleName,
                    "error_message" to (e.message ?: "Unknown error"),
                    "stack_trace" to e.stackTraceToString().take(1000), // 처음 1000자만
                    "current_state" to manager._state.value.flutterStatusString,
                    "is_vpn_service_error" to (e is VPNServiceError),
                    "step" to "exception_handling"
                ), e
            )

            // A VPNServiceError is kept as it is, so its specific type and fields survive. Any
            // other exception becomes ConnectionFailed with its message, or a generic text when
            // the message is null.
            val error = when (e) {
                is VPNServiceError -> e
                else -> VPNServiceError.ConnectionFailed(e.message ?: "Unknown connection error")
            }
            // Within this block only this path calls the failure handler. It runs for an exception
            // from any step, including ones thrown after the socket or the Connected state was
            // set.
            manager.handleConnectionFailure(error, server, false)
            // Returns the same error object that was passed to the handler.
            return Result.failure(error)
        }
    }
}
