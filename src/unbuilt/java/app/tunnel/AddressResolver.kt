/*
 * Turns a hostname into an InetAddress by first checking the server manager's resolvedIps map and,
 * on a miss, asking it to resolve the name. A miss on both paths, or any exception, is logged and
 * yields null.
 */
package app.tunnel

import routing.Logger2
import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress

private suspend fun AddressResolver(hostname: String, mgr: SdwanClient, scope: CoroutineScope): InetAddress? {
    return try {
        Logger2.debug(scope, "Resolving server address using IP cache", mapOf("hostname" to hostname))

        // Use cached IP resolution if available
        val cached = (mgr.connectionEvents as ServerManager).resolvedIps[hostname]
        if (cached != null) {
            Logger2.info(scope, "Using cached server IP", mapOf("hostname" to hostname, "cached_ip" to cached))
            return InetAddress.getByName(cached)
        }

        val ip = (mgr.connectionEvents as ServerManager).resolveServerIp(hostname)
        if (ip != null) {
            Logger2.info(scope, "Server address resolved and cached", mapOf("hostname" to hostname, "resolved_ip" to ip))
            return InetAddress.getByName(ip)
        }

        Logger2.error(scope, "Failed to resolve server address", mapOf("hostname" to hostname), null)
        null
    } catch (e: Exception) {
        Logger2.error(scope, "Failed to resolve server address", mapOf("hostname" to hostname), e)
        null
    }
}
