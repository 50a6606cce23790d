/*
 * Forwards each server list update into a FlowDispatcher bound to the caller's scope.
 */
package app.dns.relay

import com.pelvafen.client.vpn.MobileVpnService
import app.tunnel.ServerManager
import app.flutter.FlowDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * 收集 ServerManager 的 serverListFlow，并交给 FlowDispatcher 处理。
 */
internal class ServerEventCollector(
    private val service: MobileVpnService,
) {
    /**
     * Suspends for as long as serverListFlow keeps emitting; the cast throws if serverManager is
     * not a ServerManager.
     */
    suspend fun run(scope: CoroutineScope) {
        (service.serverManager as ServerManager)
            .serverListFlow
            .collect(FlowDispatcher(1, scope))
    }
}
