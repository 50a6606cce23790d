/*
 * Serves as the disconnect entry point. It logs the start and runs DisconnectSequence with a 35 s
 * limit. On any exception, timeout included, it forces DisconnectedState and Idle and returns a
 * failure wrapping VPNServiceError.InterfaceError.
 */
package app.tunnel

import routing.Logger2
import app.server.Idle
import com.pelvafen.client.infrastructure.error.VPNServiceError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * 断连入口体 —— ConnectionManager 的核心断连入口函数
 */
internal class DisconnectWithTimeout(
    private val reason: DisconnectReason,
    private val service: SdwanClient,
) {
    suspend fun run(scope: CoroutineScope): Result<Unit> {
        val startTime = System.currentTimeMillis()
        Logger2.logInfo(scope, "Starting ConnectionManager disconnect",
            mapOf("reason" to reason.name,
                "current_state" to service.stateFlow.value.label,
                "start_time" to startTime))

        try {
            // The 35000 ms limit also covers time spent waiting for disconnectMutex, because
            // DisconnectSequence takes the lock inside this block.
            return withTimeout(35000L) {
                DisconnectSequence(service, startTime, reason).run(this)
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            Logger2.logError(scope, "Disconnection failed",
                mapOf("reason" to reason.name,
                    "total_duration_ms" to duration), e)
            // Whatever step failed, the client still ends in DisconnectedState and Idle, even
            // though the remaining cleanup steps were skipped.
            service.currentState = DisconnectedState
            service.transitionVpnState(Idle)
            return Result.failure(
                VPNServiceError.InterfaceError("Disconnection cleanup failed: ${e.message}")
            )
        }
    }
}
