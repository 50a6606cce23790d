package app.dns.relay

import app.tunnel.ServerManager
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

/**
 * Stops the server manager and tears down the connection manager.
 * Failures of either step are logged and do not stop the other step.
 */
class VpnTeardownTask(
    private val service: MobileVpnService,
    private val relayScope: CoroutineScope,
) {
    suspend fun run() {
        // Each step has its own try, so a failure stopping the server manager still lets cleanup
        // run.
        try {
            (service.adapter as ServerManager).stopServerManager()
        } catch (e: Exception) {
            // The details map needs a non-null string, so a null message is logged as "unknown".
            val errorMessage = e.message ?: "unknown"
            Logger2.error(
                scope = relayScope,
                message = "Failed to stop server manager",
                details = mapOf("error" to errorMessage),
                throwable = e,
            )
        }
        try {
            service.engine.cleanup()
        } catch (e: Exception) {
            val errorMessage = e.message ?: "unknown"
            Logger2.error(
                scope = relayScope,
                message = "Failed to cleanup connection manager",
                details = mapOf("error" to errorMessage),
                throwable = e,
            )
        }
    }
}
