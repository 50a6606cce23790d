/*
 * Authenticates a user by password against the best available server and returns a Result that
 * holds a response map. The steps run in a fixed order: check the credentials, read the sorted
 * server list, refresh status, pick the best server, then authenticate over a new UDP socket
 * through TunnelClient. On success the credentials are written to vpnComponent and any per-server
 * credentials are cleared, so a password login replaces per-server credentials. Every failure
 * returns Result.failure instead of throwing. Server rejections are wrapped in
 * VPNServiceError.AuthenticationFailed.
 */
package app.vpn2

import app.peer.PeerEncryption
import app.transport.TunnelClient
import com.pelvafen.client.infrastructure.error.VPNServiceError
import kotlinx.coroutines.CoroutineScope
import routing.Logger2
import java.net.DatagramSocket

/**
 * The outer try turns any exception from the steps before authentication, such as reading the
 * server list, into Result.failure that carries that same exception. A successful Result holds a
 * map with the keys success, message and data.
 */
internal suspend fun VpnManager.loginWithPassword(
    scope: CoroutineScope,
    username: String,
    password: String
): Result<Map<String, Any?>> {
    try {
        val maskedName = Logger2.maskUsername(username)
        Logger2.info(scope, "Processing login request", mapOf("username" to maskedName))

        // Blank covers both empty and whitespace-only text, so a password of "  " is rejected
        // before any server or network work.
        if (username.isBlank() || password.isBlank()) {
            Logger2.error(scope, "Login failed: empty credentials")
            return Result.failure(Exception("Username and password cannot be empty"))
        }

        Logger2.info(scope, "Getting server list for authentication")
        val servers = connectionManager.getSortedServers()
        Logger2.info(scope, "Retrieved server list", mapOf("server_count" to servers.size))
        // An empty list ends the login at once, because no server can be selected without one.
        if (servers.isEmpty()) {
            Logger2.info(scope, "No servers available - server list should be set by UI before login")
            return Result.failure(Exception("Server list not available. Please ensure server list URL is set via UI before attempting login."))
        }

        Logger2.info(scope, "Starting ping operation for all servers before authentication")
        // A failed status refresh only logs a warning, and selectBestServer then works from
        // whatever data it already holds.
        try {
            fetchStatus()
            Logger2.info(scope, "Ping operation completed for authentication")
        } catch (e: Exception) {
            Logger2.warn(scope, "Ping operation failed during login, continuing with existing data: ${e.message}")
        }

        // An exception thrown here is returned as it is, while a null result gets its own failure
        // message just below.
        val bestServer = try {
            connectionManager.selectBestServer()
        } catch (e: Exception) {
            Logger2.error(scope, "Failed to select best server: ${e.message}", error = e)
            return Result.failure(e)
        }
        if (bestServer == null) {
            Logger2.error(scope, "No server available for authentication")
            return Result.failure(Exception("No server available for authentication"))
        }

        Logger2.info(
            scope,
            "Performing authentication with server",
            mapOf(
                "server" to bestServer.getDisplayName(),
                "server_address" to bestServer.nameEn,
                "server_port" to bestServer.serverPort
            )
        )

        // The socket is declared outside the try so the catch can close it. It stays null if the
        // TunnelClient constructor throws, which is why the catch uses a safe call.
        var socket: DatagramSocket? = null
        return try {
            val tunnel = TunnelClient(bestServer.nameEn, bestServer.serverPort)
            socket = DatagramSocket()
            // Any receive on this socket waits at most 2000 milliseconds. A timeout exception that
            // reaches the catch below becomes a failed Result.
            socket.soTimeout = 2000

            val authResult = tunnel.authenticate(
                socket,
                username,
                password,
                1400,
                PeerEncryption.XOR,
                null,
                true,
                bestServer.salt
            )

            if (!authResult.success) {
                val errorCode = authResult.errorCode
                val mappedErrorCode = mapErrorCode(errorCode, authResult.errorMessage)
                Logger2.error(
                    scope,
                    "Authentication failed",
                    mapOf(
                        "server" to bestServer.getDisplayName(),
                        "error_message" to (authResult.errorMessage ?: "Unknown error"),
                        "error_code" to mappedErrorCode.code
                    )
                )

                // Only codes from 2100 to 2199 are passed on as the error code. For example, 2105
                // becomes "2105", while 500 or a null code falls back to the server's error
                // message, which may itself be null.
                val serverErrorCode = when {
                    errorCode != null && errorCode in 2100..2199 -> errorCode.toString()
                    else -> authResult.errorMessage
                }

                // isRetryable is decided by isConnectionError from the message text, not from the
                // numeric code.
                val vpnError = VPNServiceError.AuthenticationFailed(
                    details = authResult.errorMessage ?: "Authentication failed",
                    errorCode = serverErrorCode,
                    isRetryable = isConnectionError(authResult.errorMessage),
                    serverName = "SDWAN",
                    mappedErrorCode = mappedErrorCode
                )
                // The socket is closed here because this early return skips the close on the
                // success path.
                socket.close()
                return Result.failure(vpnError)
            }

            val token = authResult.token
            Logger2.info(
                scope,
                "Authentication successful",
                mapOf(
                    "server" to bestServer.getDisplayName(),
                    "has_session" to true,
                    "has_token" to (token != null)
                )
            )

            val passwordProvided = password.isNotEmpty()
            Logger2.info(
                scope,
                "Attempting to save user credentials for VPN authentication",
                mapOf("has_password" to passwordProvided)
            )

            // A failure to store the credentials is only logged, and the login still returns
            // success.
            try {
                vpnComponent.serverAddress = username
                vpnComponent.serverName = password
                Logger2.info(scope, "User credentials saved successfully for VPN authentication")

                // Entries are cleared only when some exist, so the two log lines appear only when
                // there was something to remove.
                if (serverCredentials.isNotEmpty()) {
                    Logger2.info(
                        scope,
                        "Clearing per-server credentials after password-mode login",
                        mapOf("previous_count" to serverCredentials.size)
                    )
                    serverCredentials.clear()
                    Logger2.info(scope, "Per-server credentials cleared successfully")
                }
            } catch (e: Exception) {
                Logger2.error(
                    scope,
                    "Failed to save user credentials",
                    mapOf(
                        "username" to username,
                        "error_type" to e.javaClass.simpleName,
                        "error_message" to (e.message ?: "Unknown error")
                    ),
                    e
                )
            }

            // A null session id becomes 0 and a null token becomes 0L in the returned data.
            val data = mapOf(
                "best_server" to bestServer.toMap(),
                "session_id" to (authResult.sessionId?.toInt() ?: 0),
                "token" to (token?.toLong() ?: 0L)
            )

            socket.close()
            Result.success(
                mapOf(
                    "success" to true,
                    "message" to "Login successful",
                    "data" to data
                )
            )
        } catch (e: Exception) {
            socket?.close()
            Logger2.error(
                scope,
                "Authentication operation failed",
                mapOf("username" to Logger2.maskUsername(username)),
                e
            )
            // Unlike the earlier failures, this one wraps the cause in a new Exception whose
            // message starts with "Authentication failed: ".
            Result.failure(Exception("Authentication failed: ${e.message}"))
        }
    } catch (e: Exception) {
        Logger2.error(scope, "Login operation failed", error = e)
        return Result.failure(e)
    }
}
