/*
 * Pings one server, chosen by id from the sorted server list, and returns the ping value. It
 * returns -1 both when no server has that id and when the lookup or the ping throws.
 */
package app.vpn2

import kotlinx.coroutines.CoroutineScope
import routing.Logger2

internal suspend fun VpnManager.pingServerById(
    scope: CoroutineScope,
    serverId: String
): Int {
    return try {
        val servers = connectionManager.getSortedServers()
        // If several servers share the id, the first one in sorted order is pinged.
        val server = servers.firstOrNull { it.serverId == serverId }

        if (server == null) {
            Logger2.error(scope, "Server not found for ping", mapOf("server_id" to serverId))
            return -1
        }

        val ping = connectionManager.pingServer(server)
        Logger2.debug(
            scope,
            "Server ping completed",
            mapOf(
                "server_id" to serverId,
                "ping" to ping
            )
        )
        // The value from pingServer is returned unchanged.
        ping
    } catch (e: Exception) {
        Logger2.error(scope, "Failed to ping server", mapOf("server_id" to serverId), e)
        -1
    }
}
