/*
 * Disconnects the VPN and reports the outcome as a Result instead of throwing. It reads one
 * snapshot of the command channel's state and branches on it. If the state is Idle, it returns
 * success at once. If the state is Disconnected, it waits for Idle. In any other state, it sends a
 * disconnect intent to MobileVpnService and then waits for Idle. Both waits give up after 5000 ms,
 * and each stage logs its timing under the caller's scope.
 */
package app.vpn2

import android.content.Intent
import app.server.Disconnected
import app.server.Idle
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

/**
 * Task for disconnecting the VPN.
 */
internal class VpnDisconnectTask(
    private val service: VpnManager
) {
    /**
     * Run the disconnect operation.
     * @param scope The coroutine scope the task runs in, used as the logging context
     * @return Result indicating success or failure
     */
    suspend fun run(scope: CoroutineScope): Result<Unit> {
        // This is taken before the try block, so every total_duration_ms, including the early
        // returns, is measured from the same starting point.
        val startTime = System.currentTimeMillis()
        
        return try {
            Logger2.info(scope, "Starting disconnect operation", mapOf(
                "start_time" to startTime
            ))
            
            // Check if already disconnected
            val stateCheckStart = System.currentTimeMillis()
            // This reads the flow's current value without suspending. The state is not read again
            // before a branch is chosen.
            val currentState = service.vpnComponent.commandChannel.stateFlow.value
            val stateCheckDuration = System.currentTimeMillis() - stateCheckStart
            
            Logger2.info(scope, "State check completed", mapOf(
                "current_state" to currentState.label,
                "duration_ms" to stateCheckDuration
            ))
            
            // Idle counts as fully disconnected, so no intent is sent and no wait is made.
            if (currentState is Idle) {
                val totalDuration = System.currentTimeMillis() - startTime
                Logger2.info(scope, "Already disconnected, no action needed", mapOf(
                    "total_duration_ms" to totalDuration
                ))
                return Result.success(Unit)
            }
            
            // Check if already disconnecting
            if (currentState is Disconnected) {
                // Disconnected counts as a disconnect still in progress. No second intent is sent;
                // the task only waits for Idle, with the same 5000 ms limit as below.
                val waitStart = System.currentTimeMillis()
                Logger2.info(scope, "Disconnection already in progress, waiting for completion", mapOf(
                    "wait_start_time" to waitStart
                ))
                
                // A false result means the timeout passed. It becomes a failure Result rather than
                // an exception.
                val success = service.awaitVpnState(Idle, timeoutMs = 5000)
                val waitDuration = System.currentTimeMillis() - waitStart
                val totalDuration = System.currentTimeMillis() - startTime
                
                Logger2.info(scope, "Wait for existing disconnection completed", mapOf(
                    "completed" to success,
                    "wait_duration_ms" to waitDuration,
                    "total_duration_ms" to totalDuration
                ))
                
                return if (success) Result.success(Unit)
                else Result.failure(Exception("Timeout waiting for existing disconnection to complete"))
            }
            
            // Start disconnection
            val intentStart = System.currentTimeMillis()
            val context = service.context
            // The intent is explicit, so it goes only to MobileVpnService, carrying the disconnect
            // action string.
            val disconnectIntent = Intent(context, MobileVpnService::class.java).apply {
                action = "com.pelvafen.client.DISCONNECT"
            }
            // This only hands the request to the service. The change of state is confirmed by the
            // wait below.
            context.startService(disconnectIntent)
            val intentDuration = System.currentTimeMillis() - intentStart
            
            Logger2.info(scope, "Disconnect intent sent to VPN service", mapOf(
                "intent_duration_ms" to intentDuration
            ))
            
            // Wait for confirmation
            val confirmStart = System.currentTimeMillis()
            Logger2.info(scope, "Starting wait for disconnection completion", mapOf(
                "wait_start_time" to confirmStart
            ))
            
            // Success depends only on reaching Idle within 5000 ms; any other state at the
            // deadline gives a failure.
            val success = service.awaitVpnState(Idle, timeoutMs = 5000)
            val confirmDuration = System.currentTimeMillis() - confirmStart
            val totalDuration = System.currentTimeMillis() - startTime
            
            if (success) {
                Logger2.info(scope, "Disconnect operation completed successfully", mapOf(
                    "wait_duration_ms" to confirmDuration,
                    "total_duration_ms" to totalDuration
                ))
                Result.success(Unit)
            } else {
                Logger2.error(scope, "Disconnect operation timed out", mapOf(
                    "wait_duration_ms" to confirmDuration,
                    "total_duration_ms" to totalDuration
                ))
                Result.failure(Exception("Disconnect operation timed out"))
            }
        } catch (e: Exception) {
            // Any Exception raised inside the try, such as from reading state or calling
            // startService, is logged and returned as a failure.
            Logger2.error(scope, "Disconnect operation failed", e = e)
            Result.failure(e)
        }
    }
}
