/*
 * Feeds every engine state emission into a kind 0 StateObserver that compares against the shared
 * snapshot, and suspends while collection lasts.
 */
package app.dns.relay

import com.pelvafen.client.vpn.MobileVpnService
import app.server.VpnConnectionState
import kotlin.jvm.internal.Ref

internal class StateFlowLauncher(
    private val service: MobileVpnService,
    private val stateRef: Ref.ObjectRef<VpnConnectionState>,
) {
    suspend fun run() {
        val observer = StateObserver(stateRef, 0, service)
        service.engine.stateFlow.collect(observer)
    }
}
