package app.vpn2

import kotlinx.coroutines.CoroutineScope
import routing.Logger2

/**
 * Task for initializing the VPN adapter service.
 */
internal class InitVpnAdapterTask(
    private val service: VpnManager
) {
    /**
     * Run the initialization operation.
     * @param scope The coroutine scope the task runs in, used as the logging context
     * @return Result indicating success or failure
     */
    suspend fun run(scope: CoroutineScope): Result<Unit> {
        // Errors from ensureVpnService are logged with the scope as context and returned as a
        // failure, so the caller decides whether to retry.
        return try {
            // Initialize VPN service connection
            service.ensureVpnService()
            
            // This line runs only after ensureVpnService returns without throwing.
            Logger2.info(scope, "VPN service adapter initialized successfully")
            Result.success(Unit)
        } catch (e: Exception) {
            Logger2.error(scope, "VPN service adapter initialization failed", e = e)
            Result.failure(e)
        }
    }
}
