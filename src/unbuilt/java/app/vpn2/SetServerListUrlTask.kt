package app.vpn2

import app.tunnel.ServerManager
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

/**
 * Task for setting the server list URL.
 */
internal class SetServerListUrlTask(
    private val url: String,
    private val service: VpnManager
) {
    /**
     * Run the set server list URL operation.
     * @param scope The coroutine scope the task runs in, used as the logging context
     * @return Result indicating success or failure
     */
    suspend fun run(scope: CoroutineScope): Result<Unit> {
        // Failures, including a connection manager that is not a ServerManager, come back as a
        // failed Result instead of being thrown.
        return try {
            Logger2.info(scope, "Setting server list URL", mapOf(
                "url" to url
            ))
            
            // Delegate to connection manager
            (service.connectionManager as ServerManager).setServerListUrl(url, connectNow = false)
            
            // connectNow = false stores the URL without starting a connection, so success here
            // does not mean the list was fetched.
            Logger2.info(scope, "Server list URL set successfully", mapOf(
                "url" to url
            ))
            
            Result.success(Unit)
        } catch (e: Exception) {
            Logger2.error(scope, "Failed to set server list URL", mapOf(
                "url" to url
            ), e)
            
            Result.failure(e)
        }
    }
}
