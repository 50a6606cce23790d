/*
 * Runs the iWAN leg of the server ping fan-out by calling connectionManager.pingAllServers once,
 * and logs any failure without rethrowing it.
 */
package app.vpn2

import kotlinx.coroutines.CoroutineScope
import routing.Logger2

// Failures are logged and swallowed so the other fan-out legs keep running.
internal suspend fun VpnManager.pingAllServersFanOut(scope: CoroutineScope) {
    runCatching { connectionManager.pingAllServers() }
        .onFailure {
            // runCatching also catches throwables that are not Exceptions, and those are wrapped
            // in an Exception so they fit the logger's error parameter.
            Logger2.error(
                scope,
                "iWAN pingAllServers failed in pingServers fan-out",
                error = it as? Exception ?: Exception(it)
            )
        }
}
