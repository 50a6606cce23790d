/*
 * Fetches SR interface info on the IO dispatcher from the service's interfaceInfoProvider. If a
 * current log tag exists, it writes the info as JSON under that tag's interface_info field.
 */
package app.dns.relay

import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import routing.Logger2

class SendInterfaceInfo(
    private val service: MobileVpnService
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val logTag = app.tunnel.ChallengeSigner.getCurrentLogTag()
            val apiClient = service.interfaceInfoProvider
            val interfaceInfo = withContext(Dispatchers.IO) {
                app.vpn2.VpnManager.fetchSrInterfaceInfo(apiClient)
            }
            // With no log tag, the fetched info is dropped; any failure is only logged as a
            // warning.
            if (logTag != null) {
                app.trace.FileUtils.writeField(logTag, "interface_info", interfaceInfo.toJsonString())
            }
        } catch (e: Exception) {
            Logger2.warn(scope, "Failed to send interface info after connection", mapOf("error" to (e.message ?: "unknown")), e)
        }
    }
}
