package app.dns.relay

import com.pelvafen.client.vpn.MobileVpnService

/**
 * Runs the VPN permission check for [service].
 */
class VpnStartTask(
    private val service: MobileVpnService,
) {
    suspend fun run() {
        // Performs only the permission check; no connection is started.
        MobileVpnService.checkVpnPermission(service)
    }
}
