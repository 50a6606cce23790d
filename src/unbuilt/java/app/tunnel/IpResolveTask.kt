/*
 * Resolves one server's nameEn hostname while holding a permit from the shared semaphore. On
 * success it stores the IP in the owner's resolvedIps, keyed by that hostname.
 */
package app.tunnel

import app.server.ServerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import routing.Logger2

class IpResolveTask(
    private val resolver: Semaphore,
    private val owner: ServerManager,
    private val serverEntry: ServerInfo
) {

    suspend fun run(scope: CoroutineScope): Boolean {
        // The permit is taken before try, so finally releases only a permit that was actually
        // acquired, and every return path goes through that release.
        resolver.acquire()
        try {
            val originalHostname = serverEntry.nameEn
            val resolvedIP = withContext(Dispatchers.IO) {
                app.tunnel.ResolveHostname(originalHostname)
            }
            
            if (resolvedIP != null) {
                owner.resolvedIps[originalHostname] = resolvedIP
                return true
            }
            // A null result stores nothing and returns false without logging.
            return false
        } catch (e: Exception) {
            Logger2.warn(scope, "Failed to resolve server IP", mapOf("hostname" to serverEntry.nameEn, "error" to (e.message ?: "unknown")))
            return false
        } finally {
            resolver.release()
        }
    }
}
