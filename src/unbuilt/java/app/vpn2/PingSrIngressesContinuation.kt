/*
 * Runs the SR leg of the server ping fan-out by pinging the ingresses through the engine's
 * cacheStore.
 */
package app.vpn2

import app.ingress.IngressPinger
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

// Failures are logged and swallowed so the other fan-out legs keep running.
internal suspend fun VpnManager.pingSrIngressesFanOut(scope: CoroutineScope) {
    runCatching {
        val syncClient = vpnComponent.engine
        // If cacheStore is not an IngressPinger, the cast throws ClassCastException, which
        // runCatching catches and logs like any other failure.
        val pinger = syncClient.cacheStore as IngressPinger
        pinger.ping()
    }.onFailure {
        Logger2.error(
            scope,
            "SR pingSrIngresses failed in pingServers fan-out",
            error = it as? Exception ?: Exception(it)
        )
    }
}
