/*
 * Logs a user in by picking a server and authenticating against it directly over UDP. It rejects
 * blank credentials and an empty server list, then pings all servers before choosing the best one.
 * SDWAN authentication then runs on a short-lived DatagramSocket. On success the credentials are
 * saved to the connection manager and per-server credentials are dropped. On rejection an
 * AuthenticationFailed error carries a mapped VPN error code. Every failure comes back as
 * Result.failure rather than a throw.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.infrastructure.StringUtilsKt.maskForLog
import com.pelvafen.client.protocol.SDWANProtocol
import com.pelvafen.client.protocol.models.EncryptionMethod
import kotlinx.coroutines.CoroutineScope
import java.net.DatagramSocket

internal suspend fun VPNServiceAdapter.login(scope: CoroutineScope, username: String, password: String): Result<Map<String, Any?>> {
    return try {
        scope.logInfo("Processing login request", mapOf("username" to maskForLog(username)))
        // isBlank also rejects whitespace-only input, so a password of three spaces fails here.
        if (username.isBlank() || password.isBlank()) {
            val errorMessage = "Username and password cannot be empty"
            scope.logError("Login failed: empty credentials")
            return Result.failure(Exception(errorMessage))
        }

        scope.logInfo("Getting server list for authentication")
        val allServers = serverManager.getServers()
        scope.logInfo("Retrieved server list", mapOf("server_count" to allServers.size))

        // Returns before any pinging, so no network work happens when there is no server to choose
        // from.
        if (allServers.isEmpty()) {
            val errorMessage = "Server list not available. Please ensure server list URL is set via UI before attempting login."
            scope.logInfo("No servers available - server list should be set by UI before login")
            return Result.failure(Exception(errorMessage))
        }
        
        scope.logInfo("Starting ping operation for all servers before authentication")
        // A ping failure is only a warning. Best-server selection then uses whatever ping data the
        // manager already holds.
        try {
            pingServers()
            scope.logInfo("Ping operation completed for authentication")
        } catch (pingException: Exception) {
            scope.logWarn("Ping operation failed during login, continuing with existing data: ${pingException.message}")
        }

        // If selection throws, the exception is returned unchanged. The early return bypasses the
        // outer catch.
        val bestServer = try {
            serverManager.selectBestServer()
        } catch (e: Exception) {
            scope.logError("Failed to select best server: ${e.message}", e)
            return Result.failure(e)
        }

        if (bestServer == null) {
            val errorMessage = "No server available for authentication"
            scope.logError("No server available for authentication")
            return Result.failure(Exception(errorMessage))
        }

        scope.logInfo("Performing authentication with server", 
            mapOf(
                "server" to bestServer.getDisplayName(),
                "server_address" to bestServer.serverName,
                "server_port" to bestServer.serverPort
            ))  

        // Authenticate directly against the selected server; the socket is closed once the result is handled
        try {
            val sdwanProtocol = SDWANProtocol(bestServer.serverName, bestServer.serverPort)
            // The 2000 ms receive timeout keeps a silent server from blocking a socket read
            // indefinitely.
            val socket = DatagramSocket()
            socket.soTimeout = 2000
            try {
                val authResult = sdwanProtocol.authenticateWithSocket(
                    socket,
                    username,
                    password,
                    1400.toShort(),
                    EncryptionMethod.XOR,
                    null,
                    false,
                    true
                )

                if (authResult.success) {
                    scope.logInfo("Authentication successful", 
                        mapOf(
                            "server" to bestServer.getDisplayName(),
                            "has_session" to true,
                            "has_token" to (authResult.token != null)
                        ))

                    scope.logInfo("Attempting to save user credentials for VPN authentication", mapOf(
                        "has_password" to password.isNotEmpty()
                    ))
                    
                    // Saving is best effort: if it throws, the error is logged and login still
                    // reports success. The per-server credentials are cleared only after the save
                    // completes without throwing.
                    try {
                        _connectionManager.saveUserCredentials(username, password, "", true)
                        scope.logInfo("User credentials saved successfully for VPN authentication")
                        // Clear per-server credentials after password-mode login
                        if (serverCredentials.isNotEmpty()) {
                            scope.logInfo("Clearing per-server credentials after password-mode login", mapOf(
                                "previous_count" to serverCredentials.size
                            ))
                            serverCredentials.clear()
                            scope.logInfo("Per-server credentials cleared successfully")
                        }
                    } catch (e: Exception) {
                        val errorMsg = e.message ?: "Unknown error"
                        scope.logError("Failed to save user credentials", mapOf(
                            "username" to username,
                            "error_type" to e.javaClass.simpleName,
                            "error_message" to errorMsg
                        ), e)
                    }
                    
                    return Result.success(
                        mapOf(
                            "success" to true,
                            "message" to "Login successful",
                            "data" to mapOf(
                                "best_server" to bestServer.toMap(),
                                "session_id" to (authResult.sessionID?.toInt()?.and(0xFFFF) ?: 0),
                                "token" to (authResult.token?.toLong()?.and(0xFFFFFFFF) ?: 0L)
                            )
                        )
                    )
                } else {
                    val errorMessage = authResult.errorMessage
                    // A missing error code defaults to 2000 before it is mapped to a VPN error
                    // code.
                    val errorCode = authResult.errorCode ?: 2000
                    scope.logError("Authentication failed", 
                        mapOf(
                            "server" to bestServer.getDisplayName(),
                            "error_message" to (errorMessage ?: "Unknown error"),
                            "error_code" to errorCode
                        ))
                    
                    val vpnErrorCode = getVPNErrorCodeFromInt(errorCode)
                    
                    // Codes 2100 through 2199 use the number itself as display text, so 2105
                    // displays "2105". Any other code, including the 2000 default, shows the
                    // server's message, which may be null.
                    val displayMessage = if (errorCode in 2100..2199) errorCode.toString() else authResult.errorMessage
                    
                    // The error text falls back to "Authentication failed" when the server sent
                    // none. isCredentialError receives the raw message, which may be null.
                    val vpnError = VPNServiceError.AuthenticationFailed(
                        authResult.errorMessage ?: "Authentication failed",
                        displayMessage,
                        isCredentialError(authResult.errorMessage),
                        "SDWAN",
                        vpnErrorCode
                    )
                    return Result.failure(vpnError)
                }
            } finally {
                // Closing in finally releases the socket on success, on rejection and on
                // exceptions, including the early returns inside the try.
                socket.close()
            }
        } catch (e: Exception) {
            // Exceptions from building the protocol, opening the socket or authenticating are
            // rewrapped in a plain Exception with a prefixed message, so callers lose the original
            // exception type.
            scope.logError("Authentication operation failed", mapOf("username" to maskForLog(username)), e)
            return Result.failure(Exception("Authentication failed: ${e.message}"))
        }
    } catch (exception: Exception) {
        // Only exceptions from the earlier steps, such as fetching the server list, reach this
        // catch. They are returned unchanged.
        scope.logError("Login operation failed", emptyMap(), exception)
        Result.failure(exception)
    }
}
