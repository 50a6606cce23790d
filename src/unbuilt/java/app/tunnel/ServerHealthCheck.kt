/*
 * Runs ConnectCoroutine for the given server and sequence number on the IO dispatcher, returning
 * its result.
 */
package app.tunnel

import app.server.ServerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ServerHealthCheck(mgr: SdwanClient, si: ServerInfo, seqNum: Long) = withContext(Dispatchers.IO) {
    ConnectCoroutine(mgr, si, seqNum)
}
