/*
 * Starts a VPN connection for a server id. It checks the connection manager's state, applies any
 * credentials stored for that server, and sends a CONNECT intent with the server serialized as
 * JSON to MobileVpnService. It returns once startService has been called, not when the tunnel is
 * up. Any exception is logged and returned as Result.failure.
 */
package com.pelvafen.client.domain.adapters

import android.content.Intent
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

internal suspend fun VPNServiceAdapter.connect(scope: CoroutineScope, serverId: String): Result<Map<String, Any>> {
    return try {
        scope.logInfo("Processing connect request", mapOf("server_id" to serverId))
        val currentState = _connectionManager.getState().value

        // A disconnect in progress is allowed through to the wait below; any other operation in
        // progress rejects the request at once.
        if (currentState.isOperationInProgress() && !currentState.isDisconnecting()) {
            val errorMessage = "Cannot connect while another operation is in progress: ${currentState.getName()}"
            scope.logWarn(errorMessage, mapOf("current_state" to currentState.getName()))
            return Result.failure(Exception(errorMessage))
        }

        if (currentState.isDisconnecting()) {
            scope.logInfo("Waiting for ongoing disconnection to complete before connecting")
            // The connection goes ahead only if waitForDisconnectionComplete returns true;
            // otherwise the request fails with a timeout.
            if (!waitForDisconnectionComplete()) {
                scope.logError("Timeout waiting for disconnection to complete")
                return Result.failure(Exception("Timeout waiting for disconnection to complete"))
            }
        }
    
        ensureServerListLoaded()
        // If saving the per-server credentials fails, the error is logged but the connection
        // attempt still continues.
        try {
            // Apply per-server credentials stored for this server
            serverCredentials[serverId]?.let { (user, pass) ->
                _connectionManager.saveUserCredentials(user, pass, "", true)
                scope.logInfo("Applied per-server credentials for server", mapOf("server_id" to serverId))
            }
        } catch (e: Exception) {
            scope.logError("Failed to apply per-server credentials", emptyMap(), e)
        }
        val serverInfo = createServerInfoForConnection(serverId)
        val serverJson = Json.encodeToString(ServerInfo.serializer(), serverInfo)
        val intent = Intent(context, MobileVpnService::class.java).apply {
            action = "com.pelvafen.client.CONNECT"
            putExtra("server", serverJson)
        }

        context.startService(intent)
        // startService runs asynchronously, so this interface info may not yet show the new
        // tunnel; latency is reported as -1.
        val vpnIPInfo = getInterfaceInfo()
        Result.success(
            mapOf(
                "success" to true,
                "message" to "Connection initiated",
                "server_id" to serverId,
                "interface_info" to vpnIPInfo.toFlutterMap(),
                "latency_ms" to -1
            )
        )
    } catch (exception: Exception) {
        scope.logError("Connect operation failed", emptyMap(), exception)
        Result.failure(exception)
    }
}
