/*
 * Handles a login call from a Flutter method channel. It reads a username and password from the
 * argument map, asks the VPN manager for a configuration, and replies on the channel. On success
 * the fetched parameters are returned unchanged. On failure the error is classified, by its type
 * and by substrings of its message, into a string code, a category and a numeric code, which are
 * sent with the message and a timestamp. Exceptions thrown outside the result callbacks become a
 * generic LOGIN_FAILED reply.
 */
package app.login

import app.vpn2.VpnManager
import com.pelvafen.client.connection.models.ServerManagerError
import com.pelvafen.client.infrastructure.error.VPNServiceError
import io.flutter.plugin.common.MethodChannel
import routing.logError
import routing.logInfo
import java.util.regex.Pattern

/**
 * Login Handler
 * Handles login requests for Android platform
 */
suspend fun VpnMethodChannelHandler.login(call: Any?, result: MethodChannel.Result) {
    try {
        logInfo("Android login method called - starting processing")

        // A non-map argument, a missing key or a non-string value all become null here, so each is
        // rejected by the check below rather than throwing.
        val arguments = call as? Map<String, Any?>
        val username = arguments?.get("username") as? String
        val password = arguments?.get("password") as? String

        if (username == null || password == null) {
            logError("Login failed: missing username or password", null)
            result.error("INVALID_ARGUMENTS", "Username and password are required", null)
            return
        }

        logInfo("Processing login request")

        // Perform login using suspend function
        (vpnService as VpnManager).fetchConfigForDomain(username, password)
            .onSuccess { params ->
                result.success(params)
                logInfo("Login request completed successfully")
            }
            .onFailure { error ->
                val errorMessage = error.message ?: "Authentication failed"

                // Determine error types from error message
                val isServerListError =
                    errorMessage.contains("Server list not available") ||
                    errorMessage.contains("server list should be set")

                // This is checked before the server-list test in the mapping below, so a message
                // matching both sets of phrases is reported as server unavailable.
                val isServerUnavailableError =
                    errorMessage.contains("No server available") ||
                    errorMessage.contains("No servers available") ||
                    errorMessage.contains("No auto servers") ||
                    error is ServerManagerError.NoServersAvailable

                // Map error to error code and category
                val (finalErrorCode, errorCategory) = when (error) {
                    is VPNServiceError -> {
                        when (error) {
                            is VPNServiceError.AuthenticationFailed -> {
                                // For server errors, use server_error_code if available and valid
                                val serverCode = error.serverErrorCode
                                // The server code replaces the error's own code only if it is all
                                // digits and in 2100..2199. For example, "2150" is kept, while
                                // "500" or "21a" fall back to error.code.value.
                                if (serverCode != null && serverCode.matches(Pattern.compile("\\d+").toRegex())) {
                                    val serverCodeValue = serverCode.toIntOrNull()
                                    if (serverCodeValue != null && serverCodeValue in 2100..2199) {
                                        Pair(serverCodeValue.toString(), error.code.category)
                                    } else {
                                        Pair(error.code.value.toString(), error.code.category)
                                    }
                                } else {
                                    Pair(error.code.value.toString(), error.code.category)
                                }
                            }
                            else -> Pair(error.code.value.toString(), error.code.category)
                        }
                    }
                    else -> when {
                        isServerUnavailableError -> Pair("NO_AUTO_SERVER", "ServerUnavailable")
                        isServerListError -> Pair("1201", "ServerList")
                        else -> Pair("2000", "Authentication")
                    }
                }

                // Extract numeric error_code from finalErrorCode
                val numericErrorCode = finalErrorCode.toIntOrNull() ?: when {
                    error is VPNServiceError -> error.code.value
                    // In the shown mapping, only the non-numeric "NO_AUTO_SERVER" string code
                    // fails toIntOrNull, so this branch supplies its numeric counterpart.
                    isServerUnavailableError -> 7012
                    isServerListError -> 1201
                    else -> 2000
                }

                logError("Login request failed", error)
                val errorDetails = mapOf(
                    "error_code" to numericErrorCode,
                    "error_category" to errorCategory,
                    "error_message" to errorMessage,
                    "timestamp" to (System.currentTimeMillis() / 1000)
                )
                // The string code becomes the channel's error code, while the details map repeats
                // it as a number alongside the category, the message and a Unix timestamp in
                // seconds.
                result.error(finalErrorCode, errorMessage, errorDetails)
            }
    } catch (e: Exception) {
        // This catches failures thrown around the fetch, such as the cast of vpnService failing.
        // Failures returned inside the Result are handled by onFailure above instead.
        logError("Login failed", e)
        result.error("LOGIN_FAILED", e.message, null)
    }
}
