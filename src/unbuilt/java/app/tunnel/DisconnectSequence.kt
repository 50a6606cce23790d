/*
 * Tears down the current connection while holding service.disconnectMutex, so overlapping calls
 * run one after another and a later one that finds the client already Idle returns success at
 * once. The steps run in a fixed order. The state moves to Disconnecting, and SR resources are
 * cleared first when the state is an SrTag. Heartbeat, monitoring and tunnel are then stopped, the
 * handler and protocol references are dropped, the scheduler's queue is flushed, and finally
 * currentState becomes DisconnectedState and the VPN state becomes Idle. Exceptions from these
 * steps are not caught here and leave the method.
 */
package app.tunnel

import routing.Logger2
import app.server.Disconnecting
import app.server.Idle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/**
 * 断连执行体 —— 执行完整的断连清理流程
 *
 * 包含 SR 预清理、心跳停止、监控停止、隧道清理、
 * 状态转换到 Idle 等步骤。
 * 在服务的互斥锁保护下确保同一时刻只有一个断连操作。
 */
internal class DisconnectSequence(
    private val service: SdwanClient,
    private val startTime: Long,
    private val reason: DisconnectReason,
) {
    suspend fun run(scope: CoroutineScope): Result<Unit> = service.disconnectMutex.withLock {

        // 记录当前断连协程的 Job，断连完成后清空
        service.disconnectJob = coroutineContext[Job]

        // Early return if already disconnected
        if (service.stateFlow.value is Idle &&
            service.currentState is DisconnectedState
        ) {
            val duration = System.currentTimeMillis() - startTime
            Logger2.logInfo(scope, "Already disconnected, returning success",
                mapOf("duration_ms" to duration))
            return Result.success(Unit)
        }

        service.transitionVpnState(Disconnecting)
        Logger2.logDebug(scope, "State updated to disconnecting")

        // SR 模式：先标记会话已断开并清理隧道资源，再停止 SR 控制器
        val currentState = service.currentState
        if (currentState is SrTag) {
            val controller = currentState.controller
            val engine = controller.runtime.engine
            if (engine != null) {
                // The session is flagged as disconnected under the engine's monitor before
                // stopTunnel runs, so the flag is set before the tunnel resources are released.
                synchronized(engine) {
                    engine.session?.isDisconnected = true
                }
            }
            service.stopTunnel()
            Logger2.logDebug(scope, "Tunnel resources cleaned up (SR pre-cleanup)")
            // A failure to stop the runtime is only logged, so srController is still cleared and
            // the rest of the teardown goes on.
            try {
                controller.runtime.stop()
                Logger2.logDebug(scope, "SR controller stopped during disconnect")
            } catch (e: Exception) {
                Logger2.logWarning(scope, "Failed to stop SR controller during disconnect",
                    mapOf("error" to (e.message ?: "unknown")), null)
            }
            service.srController = null
        }

        // Stop heartbeat
        service.stopHeartbeat()
        Logger2.logDebug(scope, "Heartbeat stopped")

        // Stop monitoring
        service.stopTrafficMonitoring()
        Logger2.logDebug(scope, "Traffic monitoring stopped")

        service.stopInterfaceMonitoring()
        Logger2.logDebug(scope, "Network interface monitoring stopped")

        // Stop tunnel (SR 模式已在上面完成)
        if (currentState !is SrTag) {
            service.stopTunnel()
            Logger2.logDebug(scope, "Tunnel resources cleaned up")
        }

        // Clean up connection resources
        service.handlerRef?.close()
        service.handlerRef = null
        Logger2.logDebug(scope, "UDP connection closed")
        service.protocolClient = null
        service.protocolHandler = null
        Logger2.logDebug(scope, "Protocol handler cleared")

        // 清除 Handler 中所有待处理的回调和消息
        service.scheduler.handler.removeCallbacksAndMessages(null)

        // Clear server reference
        service.serverRef = null
        service.currentRegion = null
        service.srInterfaceInfo = null
        service.interfaceInfo = null
        Logger2.logDebug(scope, "Server reference and interface info cleared")

        // currentState is set before the Idle transition, which gives the pair that the early
        // return tests for.
        service.currentState = DisconnectedState
        service.transitionVpnState(Idle)

        val duration = System.currentTimeMillis() - startTime
        Logger2.logInfo(scope, "VPN disconnected successfully", mapOf("reason" to reason.name, "total_duration_ms" to duration))

        service.disconnectJob = null
        Result.success(Unit)
    }
}
