/*
 * Clears the keepalive configuration by stopping the keepalive engine of the VPN service, then
 * returns a map that echoes the requested domain. A missing or non-String domain becomes an empty
 * string, and it is used only in the reply.
 */
package app.vpn2

import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class KeepaliveClearAction(
    private val params: Map<String, Any?>,
    private val manager: VpnManager,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Any?> {
        try {
            val domain = params["domain"] as? String ?: ""
            
            // 获取 KeepaliveManager
            val keepaliveManager = (manager.ensureVpnService() as MobileVpnService).keepaliveManager
            if (keepaliveManager == null) {
                return Result.failure(Exception("KeepaliveManager not available"))
            }

            // 停止保活引擎（清除配置）
            keepaliveManager.stopEngine()
            
            return Result.success(mapOf(
                "success" to true,
                "message" to "keepalive config cleared",
                "domain" to domain
            ))
        } catch (e: Exception) {
            Logger2.error(scope, "Exception during keepalive clear", mapOf("error" to (e.message ?: "unknown")), e)
            return Result.failure(e)
        }
    }
}
