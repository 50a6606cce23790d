/*
 * Handles one connect request for a server. It checks the VPN component's connection state, waits
 * for a pending disconnection when the state is Disconnected, applies any cached per-server
 * credentials, then starts MobileVpnService with the server's info as JSON and collects interface
 * info from the manager. The state checks run before startService so no connect is sent while
 * another operation is in transition. Any exception along the way is logged and returned as a
 * failed Result; on success the Result holds a map describing the initiated connection.
 */
package app.vpn2

import android.content.Intent
import app.server.Disconnected
import app.server.ServerInfo
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import routing.Logger2

class ConnectAction(
    private val serverId: String,
    private val manager: VpnManager,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Any?> {
        try {
            Logger2.info(scope, "Processing connect request", mapOf(
                "server_id" to serverId
            ))

            // The state is read once, and both checks below use this snapshot, so a change after
            // this read is not seen here.
            val currentState = manager.vpnComponent.connectionState.value
            // Refuses to start while another connect is in transition; a disconnect is waited for
            // below.
            if (currentState.isInTransition && currentState !is Disconnected) {
                val error = "Cannot connect while another operation is in progress: ${currentState.label}"
                Logger2.warn(scope, error, mapOf(
                    "current_state" to currentState.label
                ), null)
                return Result.failure(Exception(error))
            }

            // 如果当前状态是Disconnected，可能有正在进行的断开操作，等待完成
            if (currentState is Disconnected) {
                Logger2.logInfo(scope, "Waiting for ongoing disconnection to complete before connecting")
                // A false return from awaitDisconnected is treated as a timeout and aborts the
                // request before the service is started.
                if (!manager.awaitDisconnected()) {
                    Logger2.logError(scope, "Timeout waiting for disconnection to complete", null)
                    return Result.failure(Exception("Timeout waiting for disconnection to complete"))
                }
            }

            manager.logServerListState()

            // 应用该服务器缓存的凭据（若存在）
            try {
                // The cached entry is destructured as a pair: the first part goes to serverAddress
                // and the second to serverName. Errors here are logged and swallowed, so a bad
                // cache entry does not block the connect.
                val creds = manager.serverCredentials[serverId]
                if (creds != null) {
                    val (k, d) = creds
                    manager.vpnComponent.serverAddress = k
                    manager.vpnComponent.serverName = d
                    Logger2.info(
                        scope,
                        "Applied per-server credentials for server",
                        mapOf("server_id" to serverId)
                    )
                }
            } catch (e: Exception) {
                Logger2.error(scope, "Failed to apply per-server credentials", emptyMap(), e)
            }

            // 将ServerInfo对象序列化为JSON
            val serverInfo = manager.findServerInfo(serverId)
            // An exception from the server lookup or from encoding falls through to the outer
            // catch and produces a failed Result.
            val serverJson = Json.encodeToString(
                ServerInfo.serializer(),
                serverInfo
            )

            // 启动MobileVpnService，将服务器信息包装到Intent中
            val connectIntent = Intent(manager.context, MobileVpnService::class.java).apply {
                action = "com.pelvafen.client.CONNECT"
                putExtra("server", serverJson)
            }
            // startService returns without waiting for the tunnel, so the result below reports a
            // connection that has been started, not one that is up.
            manager.context.startService(connectIntent)

            // 在后台调度器上获取接口信息
            val interfaceInfo = withContext(r4.j0_2.b) { manager.connectInBackground() }
            // The interface info is turned into a map so it can be nested inside the result map.
            val interfaceInfoMap: Map<String, Any?> = interfaceInfo.toMap()

            // 返回初始连接信息
            val initialResult = mapOf(
                "success" to true,
                "message" to "Connection initiated",
                "server_id" to serverId,
                "interface_info" to interfaceInfoMap,
                "latency_ms" to -1
            )
            return Result.success(initialResult)
        } catch (e: Exception) {
            Logger2.error(scope, "Connect operation failed", emptyMap(), e)
            return Result.failure(e)
        }
    }
}
