/*
 * Measures one server while holding a permit from the manager's semaphore, stores the result in
 * lastPingResults by server id, and returns the id, ping and result.
 */
package app.tunnel

import app.server.PingResult
import app.server.ServerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

private suspend fun ServerInfoLoader(mgr: ServerManager, si: ServerInfo): Triple<String, Int, PingResult> {
    mgr.semaphore.withPermit {
        val pair = withContext(Dispatchers.IO) { DelayedAuthCoroutine(mgr, si) }
        mgr.lastPingResults[si.serverId] = pair
        return Triple(si.serverId, pair.ping, pair)
    }
}
