package com.pelvafen.client.presentation.flutter

import com.pelvafen.client.connection.models.ServerManagerError
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import io.flutter.plugin.common.MethodChannel

/**
 * Authentication operations handler
 */

internal suspend fun PlatformChannelHandler.handleLogin(call: Any?, result: MethodChannel.Result) {
    try {
        logInfo("Android login method called - starting processing")
        // Any missing, non-map or non-string argument ends up as null and is rejected below rather
        // than throwing a cast error.
        val arguments = call as? Map<String, Any>
        val username = arguments?.get("username") as? String
        val password = arguments?.get("password") as? String

        // Empty strings are not rejected here; only absent or non-string values are.
        if (username == null || password == null) {
            logError("Login failed: missing username or password")
            result.error("INVALID_ARGUMENTS", "Username and password are required", null)
            return
        }

        logInfo("Processing login request")

        // The Result is answered once per path: success, structured error, or the catch below.
        vpnServiceInterface.login(username, password)
            .onSuccess { response ->
                result.success(response)
                logInfo("Login request completed successfully")
            }
            .onFailure { error ->
                // Convert error to proper VPNServiceError format for Flutter
                val errorMessage = error.message ?: "Authentication failed"
                
                // Handle different error types with appropriate error codes and categories
                val isServerListError = errorMessage.contains("Server list not available") ||
                                       errorMessage.contains("server list should be set")
                // Checked before the server list test in both places below, so a message matching
                // both groups is reported as no server available.
                val isNoServerError = errorMessage.contains("No server available") ||
                                     errorMessage.contains("No servers available") ||
                                     errorMessage.contains("No auto servers") ||
                                     error is ServerManagerError.NoServersAvailable
                
                // The string code goes to the channel error code, and the numeric value goes
                // separately into the details map under "error_code".
                val errorCodeString = when (error) {
                    is VPNServiceError -> {
                        // For AuthenticationFailed errors, preserve server error codes in the 2100-2199 range
                        if (error is VPNServiceError.AuthenticationFailed) {
                            // Extract server error code directly from VPNServiceError.AuthenticationFailed
                            val serverCodeStr = error.serverErrorCode
                            // A null server code skips parsing; the regex rejects signs and
                            // spaces, and toIntOrNull still returns null for digit strings too
                            // large for Int.
                            val parsedServerCode = serverCodeStr?.let { sCode ->
                                if (sCode.matches("\\d+".toRegex())) {
                                    sCode.toIntOrNull()
                                } else {
                                    null
                                }
                            }

                            // Only a purely numeric server code from 2100 to 2199 passes through;
                            // e.g. "2105" is sent as 2105, while "1500" or "21a5" fall back to the
                            // client code.
                            if (parsedServerCode != null && parsedServerCode in 2100..2199) {
                                // Pass through server's error code without any modification
                                parsedServerCode.toString()
                            } else {
                                // Fallback: use client error code if server code is unavailable
                                error.errorCode.code.toString()
                            }
                        } else {
                            // Non-authentication errors: use client error code
                            error.errorCode.code.toString()
                        }
                    }
                    else -> {
                        // Check if this is server list error and set appropriate error code
                        when {
                            // The no server case is the only branch with a non-numeric code.
                            isNoServerError -> "NO_AUTO_SERVER" // For "No Auto servers" error
                            isServerListError -> "1201" // For server list not available error
                            else -> "2000" // General authentication failure for other errors
                        }
                    }
                }

                // Determine error category based on error type
                val errorCategory = when (error) {
                    is VPNServiceError -> error.errorCode.category
                    else -> when {
                        isNoServerError -> "ServerUnavailable" // For "No Auto servers" error
                        isServerListError -> "ServerList" // For server list errors
                        else -> "Authentication" // Default category
                    }
                }

                // Parse the string code back to an integer when possible for Flutter
                val finalErrorCode =
                    errorCodeString.toIntOrNull() ?: when (error) {
                        is VPNServiceError -> error.errorCode.code
                        else -> {
                            // Reached only for the "NO_AUTO_SERVER" string code, which does not
                            // parse as a number, so Flutter gets 7012 in the details while the
                            // channel code stays the text label.
                            when {
                                isNoServerError -> 7012  // No server available
                                isServerListError -> 1201  // Server list not available
                                else -> 2000  // General authentication failure
                            }
                        }
                    }

                // Whole seconds since the Unix epoch, e.g. 1700000000123 ms becomes 1700000000.
                val timestamp = System.currentTimeMillis() / 1000 // Unix timestamp in seconds

                logError("Login request failed", error)

                result.error(
                    errorCodeString, // String error code
                    errorMessage,
                    mapOf(
                        "error_code" to finalErrorCode,
                        "error_category" to errorCategory,
                        "error_message" to errorMessage,
                        "timestamp" to timestamp,
                    ),
                )
            }
    } catch (e: Exception) {
        // Covers exceptions thrown before or during the login call; this path sends no details
        // map.
        logError("Login failed", e)
        result.error("LOGIN_FAILED", e.message, null)
    }
}
