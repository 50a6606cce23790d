/*
 * Implements several flow collectors in one class, chosen by kind. Source and target are untyped
 * and cast inside each branch, so a mismatched kind and argument pair fails with
 * ClassCastException on the first emission. Kind 0 reacts to engine state changes with logging,
 * follow-up coroutines and a notification update. Kind 1 turns SR session signals into reconnect
 * requests or a re-published Connected state. Kinds 2 and 3 end collection early by throwing
 * AbortFlowException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.dns.relay

import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlin.jvm.internal.Ref
import app.server.VpnConnectionState
import app.server.RouteMode
import app.tunnel.SdwanClient
import app.tunnel.ReconnectRequiredEvent
import app.tunnel.SessionController
import app.tunnel.WaitForResponseCoroutine
import app.tunnel2.SoftFailure
import app.tunnel2.AllFailedEvent
import app.tunnel2.FailoverInitiated
import app.tunnel2.StageSignal
import app.tunnel2.ActiveState
import net.evmevik.SREntry
import routing.Logger2
import kotlinx.coroutines.launch
import android.app.NotificationManager

// kind：0 跟踪 VPN 状态变化，1 处理 SR 失败事件，2 按条件转发，3 记录首个满足条件的值
class StateObserver(
    private val source: Any,
    private val kind: Int,
    private val target: Any,
) : FlowCollector<Any?> {

    /**
     * Builds a kind 3 collector: the predicate goes into target and the result holder into source,
     * matching the casts in the else branch.
     */
    constructor(predicate: WaitForResponseCoroutine, result: Ref.ObjectRef<Any?>) : this(result, 3, predicate)

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val newState = value as VpnConnectionState
                @Suppress("UNCHECKED_CAST")
                val captured = source as Ref.ObjectRef<VpnConnectionState>
                // Repeated values are dropped by comparing with the last seen state held in the
                // shared ref. The ref is updated before any side effect, so a failure later in
                // this branch does not cause the same state to be handled twice.
                if (newState == captured.element) return
                val previousState = captured.element
                captured.element = newState
                val service = target as MobileVpnService
                val serviceScope = service.scope
                when (newState) {
                    is VpnConnectionState.Connected -> {
                        val mode = newState.mode
                        val isIwan = mode is RouteMode.Iwan
                        // Used as an expression, so it must cover every RouteMode subtype; a new
                        // subtype needs its own log fields here.
                        val modeFields =
                            when (mode) {
                                is RouteMode.Iwan -> {
                                    mapOf(
                                        "mode" to "iwan",
                                        "server_id" to mode.info.serverId,
                                        "server_name" to mode.info.getServerName(),
                                    )
                                }

                                is RouteMode.Sr -> {
                                    mapOf(
                                        "mode" to "sr",
                                        "sr_group_id" to mode.groupId,
                                        "sr_group_name" to mode.groupName,
                                        "sr_id" to mode.srId,
                                    )
                                }
                            }
                        // Mode fields are merged with tunnel_ip and connected_at; on a key clash
                        // the right-hand map wins.
                        Logger2.infoWithData(
                            service, "VPN connection established",
                            modeFields +
                                    mapOf(
                                        "tunnel_ip" to newState.tunnelIP,
                                        "connected_at" to newState.connectedAt,
                                    ),
                        )
                        // Both follow-ups run in the service scope and are not awaited, so this
                        // collector continues at once.
                        serviceScope.launch { KeyEntry(service, isIwan).run() }
                        serviceScope.launch { BootstrapContinuation(service).run() }
                    }

                    is VpnConnectionState.Idle -> {
                        // previousState is the value held in the ref before this emission, so the
                        // log shows which state the disconnect came from.
                        Logger2.infoWithData(service, "VPN disconnected", mapOf("previous_state" to previousState.getLabel()))
                    }

                    is VpnConnectionState.Error -> {
                        Logger2.warn(
                            service,
                            "VPN error state - type: ${newState.error::class.simpleName}, message: ${newState.error.message}, last_server: ${newState.lastServer?.serverId ?: "none"}",
                            null,
                        )
                    }

                    else -> {}
                }
                // Every non-Connected state, including Idle and Error, starts a
                // TimeoutErrorCreator.
                if (newState !is VpnConnectionState.Connected) {
                    serviceScope.launch { TimeoutErrorCreator(service, newState).run() }
                }
                // The notification update is wrapped because an exception escaping emit would end
                // the state collection in StateFlowLauncher.
                try {
                    val notification = service.buildNotification(newState)
                    val notificationManager = service.getSystemService(NotificationManager::class.java)
                    notificationManager.notify(1001, notification)
                } catch (e: Exception) {
                    Logger2.errorWithData(
                        service, "Failed to update notification", mapOf("state" to newState.getLabel()),
                        e,
                    )
                }
            }

            1 -> {
                // Each cast throws if the flow or source does not match kind 1; target is cast
                // only in the startStage branch.
                val event = value as SoftFailure
                val sdwan = source as SdwanClient
                when (event) {
                    is AllFailedEvent -> {
                        sdwan.logWithData("DOWN", "ALL_FAILED")
                        val cause = event.reason
                        val serverState = sdwan.stateFlow.value
                        // The failure is acted on only while connected in SR mode; in any other
                        // state the event is only logged as DOWN.
                        if (serverState is VpnConnectionState.Connected &&
                            serverState.mode is RouteMode.Sr
                        ) {
                            val sr = serverState.mode as RouteMode.Sr
                            // The check is case-insensitive: a cause such as "PeerDown on entry 2"
                            // gives heartbeat_timeout, while "socket closed" gives
                            // connection_lost.
                            val reasonCode = if (cause.lowercase()
                                    .contains("peerdown") || cause.lowercase().contains("heartbeat")
                            ) "heartbeat_timeout" else "connection_lost"
                            val detail =
                                mapOf(
                                    "sr_group_id" to sr.groupId,
                                    "sr_group_name" to sr.groupName,
                                    "active_sr_id" to sr.srId,
                                    "tunnel_ip" to serverState.tunnelIP,
                                    "reason" to reasonCode,
                                    "raw_cause" to cause,
                                )
                            val message = "SR group ${sr.groupName} exhausted all entries: $cause"
                            // A failing event sink is logged and does not stop the
                            // ReconnectRequiredEvent post that follows.
                            try {
                                sdwan.eventSink.emit(reasonCode, message, detail)
                            } catch (e: Exception) {
                                Logger2.logWithData(sdwan, "Failed to send SR all-failed reconnect_required event", mapOf("error" to (e.message ?: "unknown")), null)
                            }
                            sdwan.cleanupRunning.post(ReconnectRequiredEvent(reasonCode, message))
                            Logger2.logWithData(sdwan, "SR all entries failed; reconnect_required sent", detail, null)
                        }
                    }

                    // The session's active entry is checked against the published SR id and tunnel
                    // IP, so the visible state follows the entry the session actually uses.
                    StageSignal.startStage -> {
                        val currentState = sdwan.stateFlow.value
                        if (currentState is VpnConnectionState.Connected &&
                            currentState.mode is RouteMode.Sr
                        ) {
                            val sessionController = target as SessionController
                            val sessionState = sessionController.session.stateFlow.value
                            if (sessionState is ActiveState) {
                                val winner: SREntry = sessionState.entry
                                val winnerIp = winner.ip
                                val winnerSrId = winner.id
                                val currentIp = currentState.tunnelIP
                                val currentSrId = (currentState.mode as RouteMode.Sr).srId

                                if (currentSrId != winnerSrId || currentIp != winnerIp) {
                                    val oldSr = currentState.mode as RouteMode.Sr
                                    val groupId = oldSr.groupId
                                    val groupName = oldSr.groupName
                                    val oldSrId = oldSr.srId

                                    val newMode = RouteMode.Sr(
                                        groupName = groupName,
                                        groupId = groupId,
                                        srId = winnerSrId,
                                    )
                                    // Group, connectedAt and latencyMs are carried over, so the
                                    // connection keeps its original start time; only srId and
                                    // tunnelIP change.
                                    val newState = VpnConnectionState.Connected(
                                        mode = newMode,
                                        connectedAt = currentState.connectedAt,
                                        tunnelIP = winnerIp,
                                        latencyMs = currentState.latencyMs,
                                    )
                                    sdwan.handleStateChange(newState)
                                    Logger2.infoWithData(
                                        sdwan, "SR interface changed; re-published Connected(Sr)",
                                        mapOf(
                                            "group_id" to groupId,
                                            "old_sr_id" to oldSrId,
                                            "new_sr_id" to winnerSrId,
                                            "old_tunnel_ip" to currentIp,
                                            "new_tunnel_ip" to winnerIp,
                                        ),
                                    )
                                }
                            }
                        }
                    }

                    // stopStage and deadStage only log; FailoverInitiated has no effect.
                    StageSignal.stopStage -> {
                        sdwan.logWithData("ACTIVE", "ACTIVE")
                    }

                    StageSignal.deadStage -> {
                        sdwan.logWithData("DOWN", "DEAD")
                    }

                    is FailoverInitiated -> {
                    }
                }
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                val predicate = source as suspend (Any?) -> Boolean
                // Values are forwarded to target while the predicate holds; the first failing
                // value is not forwarded and stops collection.
                if (predicate(value)) {
                    @Suppress("UNCHECKED_CAST")
                    (target as FlowCollector<Any?>).emit(value)
                } else {
                    // AbortFlowException carries this collector as owner, so the abort can be told
                    // apart from one thrown by another collector.
                    throw AbortFlowException(this)
                }
            }

            else -> {
                // Values failing the predicate are skipped. The first match is stored in the
                // result ref and collection stops, so the ref is left untouched if no value ever
                // matches.
                val predicate = target as WaitForResponseCoroutine
                if (predicate(value)) {
                    @Suppress("UNCHECKED_CAST")
                    (source as Ref.ObjectRef<Any?>).element = value
                    throw AbortFlowException(this)
                }
            }
        }
    }
}
