/*
 * Brings the VPN service up in a fixed order: permission check, interface manager wiring,
 * background collectors, server manager start, wake lock, monitoring and screen receiver. Any
 * exception skips the remaining steps, is wrapped as a ConfigurationInvalid error and is published
 * through the engine instead of being thrown. Coroutines launched before the failure keep running.
 */
package app.dns.relay

import app.errors.ErrorCode
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.vpn.MobileVpnService
import app.network2.VpnManager
import app.server.VpnConnectionState
import app.tunnel.ServerManager
import routing.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class ServiceInitializer(private val service: MobileVpnService) {

    suspend fun run(scope: CoroutineScope) {
        try {
            service.checkVpnPermission()
            // Must be assigned before the engine receives it below, since the engine is given the
            // service's field rather than a local.
            service.vpnInterfaceManager = VpnManager(service)

            service.adapter.setVpnService(service)
            Logger2.info(service.adapter, "VPN service attached to adapter")

            service.engine.setVpnInterfaceManager(service.vpnInterfaceManager)
            Logger2.info(service.engine, "VPN interface manager set successfully")

            val lastState = Ref.ObjectRef<VpnConnectionState>()
            // The snapshot is taken before the observer starts, so the state flow's replay of an
            // unchanged value is ignored as a duplicate.
            lastState.element = service.engine.stateFlow.value

            // Launched in the service's scope, so these collectors outlive this call.
            service.scope.launch { StateFlowLauncher(service, lastState).run() }

            service.scope.launch { ServerEventCollector(service).run(this) }

            Logger2.info(scope, "Starting ServerManager")
            (service.serverManager as ServerManager).startServerManager()

            service.acquireWakeLock()

            service.scope.launch { MemoryMonitor(service).run(this) }
            service.keepaliveManager

            service.registerScreenReceiver()

            Logger2.infoWithData(
                scope, "VPN service initialized", mapOf("state" to service.engine.stateFlow.value.getLabel())
            )

        } catch (e: Exception) {
            // If the exception has no message, the text ends in "null".
            val error = VPNServiceError.ConfigurationInvalid(
                "Service initialization failed: ${e.message}",
                null,
                null,
                ErrorCode.CONFIG_INVALID
            )

            Logger2.errorWithData(
                scope,
                "Service error occurred",
                mapOf("error_type" to (error::class.simpleName ?: "unknown"), "error_message" to (error.message ?: "unknown")),
                null
            )

            service.engine.publishError(error)
        }
    }
}
