/*
 * Pings the servers and sends "ping_start" before and "ping_complete" after on the current
 * EventBridge channel, with the results and server list in between. Each send has its own try, so
 * a failing send only logs a warning and never changes the Result.
 */
package app.vpn2

import app.client.ConnectionContext
import app.trace.FileUtils
import bridge.EventBridge
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class PingServersAction(private val manager: VpnManager) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
        try {
            // 发送启动Ping活动事件
            try {
                EventBridge.currentChannel()?.let { channel ->
                    FileUtils.sendEvent(channel, "ping_start", emptyMap())
                }
            } catch (e: Exception) {
                Logger2.warn(scope, "Failed to send ping start event", emptyMap(), e)
            }

            // If this throws, the results event is skipped and a failure is returned.
            r4.b0_2.h { runPingBlock(manager) }

            // 发送ping结果事件
            try {
                EventBridge.currentChannel()?.let { channel ->
                    FileUtils.sendPingResults(channel, (manager.connectionManager as ConnectionContext).pingResults(), manager.serverList())
                }
            } catch (e: Exception) {
                Logger2.warn(scope, "Failed to send ping results event", emptyMap(), e)
            }
            return Result.success(Unit)
        } catch (e: Exception) {
            Logger2.error(scope, "Ping servers operation failed unexpectedly", emptyMap(), e)
            return Result.failure(e)
        } finally {
            // 发送Ping完成事件
            try {
                // This send runs after both the success path and the failure path.
                EventBridge.currentChannel()?.let { channel ->
                    FileUtils.sendEvent(channel, "ping_complete", emptyMap())
                }
            } catch (e: Exception) {
                Logger2.warn(scope, "Failed to send ping complete event", emptyMap(), e)
            }
        }
    }
}
