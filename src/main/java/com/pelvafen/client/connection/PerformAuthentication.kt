/*
 * Authenticates against an SDWAN server over an already-open UDP socket and, on success, returns
 * the latency the protocol layer measured. It first needs the manager's protocol handler and
 * stored credentials, then picks an MTU from the routing configuration and runs
 * authenticateOnSocket under the authentication timeout from the timeout manager. Server
 * rejections, timeouts and other exceptions are passed to the manager's error handler and returned
 * as a failed Result. A missing handler or missing credentials return a failure without reaching
 * the error handler, and cancellation other than a timeout is rethrown.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.infrastructure.StringUtilsKt.maskForLog
import com.pelvafen.client.infrastructure.error.VPNErrorCode
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.network.UDPConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * @param connection Existing UDP connection whose socket is shared for
 *   authentication instead of creating a new one.
 */
internal suspend fun CoroutineScope.performAuthentication(manager: ConnectionManager, serverInfo: ServerInfo, connection: UDPConnection, targetIp: String?): Result<Int?> {
        return try {
            logInfo("Starting SDWAN authentication using shared UDP socket", mapOf(
                "server_id" to serverInfo.id,
                "socket_local_port" to connection.socket.localPort
            ))
            
            // Without a protocol handler no request can be built, so this returns early with an
            // INTERNAL code, and unlike the later failures it is not passed to the error handler.
            val protocolHandler = manager.protocolHandler ?:
            return Result.failure(
            VPNServiceError.AuthenticationFailed(
            "Protocol handler not initialized",
            VPNErrorCode.INTERNAL
        )
        )

        // Missing credentials get their own AUTH_MISSING_CREDENTIALS code, which keeps them apart
        // from internal failures and server rejections.
        val credentials = manager.getCurrentCredentials() ?:
            return Result.failure(
                VPNServiceError.AuthenticationFailed(
                    "No credentials available. Please login first.",
                    VPNErrorCode.AUTH_MISSING_CREDENTIALS
                )
            )
            
            val (userName, password) = credentials
            
            // Only the masked user name reaches the log; the password is passed on solely to
            // authenticateOnSocket.
            val maskedUserName = maskForLog(userName)
                logDebug("Using credentials for authentication with shared socket", mapOf(
                "username" to maskedUserName,
                "socket_local_port" to connection.socket.localPort
            ))
            
            // Authentication timeout
            val authTimeoutMs = manager.timeoutManager.getTimeoutForOperation("authentication")
            
            // Custom MTU is only used when it lies in 576..9000, otherwise 1400
            val mtuUInt16: UShort = manager.routingConfigurationManager.getCurrentRoutingConfiguration().let { routingConfig ->
                            if (routingConfig.mtuMode == "custom" && routingConfig.customMtu in 576..9000) {
                                            // For example, custom mode with customMtu 1500 gives
                                            // 1500, while custom mode with 9001 or any non-custom
                                            // mode gives 1400; every value kept fits in UShort.
                                            routingConfig.customMtu.toUShort()
                                        } else 1400u.toUShort()
                                }
            
            // Send authentication request with timeout using shared socket
            val authResult = withTimeout(authTimeoutMs) {
                // The UShort is narrowed to Short for this call; since every chosen value is at
                // most 9000, the number is unchanged. A timeout here throws
                // TimeoutCancellationException, handled in the first catch clause.
                authenticateOnSocket(protocolHandler, connection, userName, password,
                                mtuUInt16.toShort(), targetIp)
            }
            
            if (authResult.success) {
                // The session ID is logged as its low 16 bits read unsigned, so an ID whose low 16
                // bits are all set prints as 65535; a null ID stays null.
                val sessionIdInt = authResult.sessionID?.let { (it.toInt() and 0xFFFF).toString() }
                // The latency may be null, in which case the Result is still a success but carries
                // null.
                val latency = authResult.latencyMs
                
                logInfo("SDWAN authentication successful using shared socket - session_id=$sessionIdInt, latency=${latency}ms, socket_local_port=${connection.socket.localPort}, socket_id=${connection.socket.hashCode()}")
                
                Result.success(latency)
            } else {
                // Create unified error
                // Map auth error code to VPNErrorCode
                val mappedCode = authResult.errorCode ?: manager.mapAuthErrorCode(authResult.errorMessage).code
                // The message falls back to "Authentication failed" for display, while the raw,
                // possibly null server message is passed separately and also decides whether this
                // counts as a credential error.
                val authError = VPNServiceError.AuthenticationFailed(
                    authResult.errorMessage ?: "Authentication failed",
                    authResult.errorMessage,
                    manager.isCredentialError(authResult.errorMessage),
                    "SDWAN",
                    manager.getVPNErrorCodeFromInt(mappedCode)
                )

            // Handle the error using ErrorHandler
            manager.errorHandler.handleVPNError(
                authError,
                context = mapOf(
                    "server_id" to serverInfo.id,
                    "server_address" to serverInfo.serverName,
                    "socket_local_port" to connection.socket.localPort,
                    "target_ip" to (targetIp ?: "unknown")
                )
            )

            Result.failure(authError)
        }
        
    } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
        // Handle timeout
        val authTimeoutMs = manager.timeoutManager.getTimeoutForOperation("authentication")
                    // This catch clause has to stay ahead of the CancellationException one,
                    // because TimeoutCancellationException is a subclass of it and would otherwise
                    // be rethrown instead of reported.
                    logWarn("Authentication timed out - no response from server", mapOf(
                        "server_id" to serverInfo.id,
                        "target_ip" to (targetIp ?: "unknown"),
                        "socket_local_port" to connection.socket.localPort,
                        "timeout_duration" to authTimeoutMs
                    ))
            
            // The timeout error carries its server details in additionalInfo, so it is handed to
            // the error handler without a separate context map.
            val timeoutError = manager.timeoutManager.createTimeoutError(
                "authentication",
                manager.timeoutManager.getTimeoutForOperation("authentication"),
                additionalInfo = mapOf(
                    "server_id" to serverInfo.id,
                    "target_ip" to (targetIp ?: "unknown"),
                    "socket_local_port" to connection.socket.localPort
                )
            )
            
            manager.errorHandler.handleVPNError(timeoutError)
            Result.failure(timeoutError)
            
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrowing lets the enclosing coroutine stop; turning cancellation into a failed
            // Result would keep the caller running after it was cancelled.
            throw e
        } catch (e: Exception) {
            // Any other exception is reported with the internal error code, since its cause is
            // not a credential rejection by the server.
            val generalError = VPNServiceError.AuthenticationFailed(
                "Authentication failed: ${e.message}",
                VPNErrorCode.INTERNAL
            )

            // The exception class name is recorded because the message can be null, which would
            // give the text "Authentication failed: null".
            manager.errorHandler.handleVPNError(
                generalError,
                context = mapOf(
                    "exception_type" to e.javaClass.simpleName,
                    "server_id" to serverInfo.id,
                    "socket_local_port" to connection.socket.localPort
                )
            )

            Result.failure(generalError)
        }
    }
