package app.vpn2

import kotlinx.coroutines.CoroutineScope

/**
 * Task for applying a server configuration.
 */
internal class ApplyServerConfigTask(
    private val serverId: String,
    private val service: VpnManager
) {
    /**
     * Run the apply server config operation.
     * @param scope The coroutine scope the task runs in
     * @return Result indicating success or failure
     */
    suspend fun run(@Suppress("UNUSED_VARIABLE") scope: CoroutineScope): Result<Unit> {
        // Throwable is caught, not just Exception, so errors also come back as a failed Result;
        // nothing is logged here.
        return try {
            // Applying the configuration is done by forcing a reset of the connection.
            service.vpnComponent.forceResetConnection(serverId)
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
}
