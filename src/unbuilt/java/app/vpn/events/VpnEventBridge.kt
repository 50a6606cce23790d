/*
 * Forwards VPN connection state and reconnect notices to a Flutter EventChannel as maps with an
 * "event" name and a "data" payload. Calling setEventSink with a sink starts a coroutine that
 * collects the state flow and turns each state into a "status" event. Clearing the sink, or
 * calling disconnectSink with the current one, cancels that coroutine. Every event goes through
 * sendEvent, which reads the current sink and calls success on the main dispatcher, or drops the
 * event when no sink is attached.
 */
package app.vpn.events

import app.server.Connected
import app.server.ConnectedState
import app.server.VpnConnectionState
import app.tunnel2.SteeringController
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import routing.Logger2

/**
 * Bridge between VPN state and Flutter via EventChannel
 */
class VpnEventBridge(
    private val stateFlow: StateFlow<VpnConnectionState>,
    private val coroutineScope: CoroutineScope,
    private val vpnService: SteeringController?
) {
    /**
     * Volatile because sendEvent reads this field without the lock that setEventSink and
     * disconnectSink hold while writing it.
     */
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    
    @Volatile
    private var observeJob: Job? = null
    
    private fun sendEvent(event: Map<String, Any>) {
        // Copied to a local so the later success call uses the sink seen at the null check, even
        // if the field changes before the main dispatcher runs it.
        val sink = eventSink
        if (sink == null) {
            Logger2.logWarning(this, "Event sink not available, event dropped: ${event["event"]}", null)
            return
        }
        
        try {
            // The catch covers launching the coroutine; sink.success itself runs later on the main
            // dispatcher, outside this try.
            coroutineScope.launch(Dispatchers.Main) {
                sink.success(event)
            }
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to send event to Flutter", e)
        }
    }
    
    @Synchronized
    fun setEventSink(sink: EventChannel.EventSink?) {
        this.eventSink = sink
        
        if (sink != null) {
            Logger2.logDebug(this, "Event sink connected, starting state observation")
            // Keeps a second non-null sink from starting a duplicate collector; the running
            // collector reaches the new sink through the eventSink field at each send.
            if (observeJob?.isActive != true) {
                observeJob = coroutineScope.launch {
                    stateFlow.collect { state -> sendStateChange(state) }
                }
                Logger2.logDebug(this, "Started VPN state observation")
            }
        } else {
            Logger2.logDebug(this, "Event sink disconnected, stopping state observation")
            observeJob?.cancel()
            observeJob = null
            Logger2.logDebug(this, "Stopped VPN state observation")
        }
    }
    
    @Synchronized
    fun disconnectSink(expectedSink: EventChannel.EventSink) {
        // Returns early when the sink has already been replaced, so a late disconnect for an old
        // sink leaves the current observation running.
        if (eventSink != expectedSink) {
            return
        }
        eventSink = null
        Logger2.logDebug(this, "Event sink disconnected, stopping state observation")
        observeJob?.cancel()
        observeJob = null
        Logger2.logDebug(this, "Stopped VPN state observation")
    }
    
    private suspend fun sendStateChange(state: VpnConnectionState) {
        try {
            val baseData = state.toMap()
            val data = baseData.toMutableMap<String, Any?>()
            // Only a Connected state whose mode is a ConnectedState, with a non-null controller,
            // gets a "path_metrics" entry; every other state sends just its toMap() data.
            val connectedMode = (state as? Connected)?.mode
            // Path metrics are only attached while connected and a controller is available
            if (connectedMode is ConnectedState && vpnService != null) {
                try {
                    val snapshot = vpnService.fetchSnapshot()
                    if (snapshot != null) {
                        data["path_metrics"] = snapshot.toChannelMap()
                    }
                } catch (e: Exception) {
                    Logger2.logWarning(this, "path_metrics snapshot failed, omitting from event: ${e.message}", null)
                }
            }
            val event = mapOf(
                "event" to "status",
                "data" to data
            )
            
            sendEvent(event)
            Logger2.logDebug(this, "Sent state change event: ${state.status}")
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to send state change event", e)
        }
    }
    
    fun sendReconnectRequired(reason: String?, message: String, networkInfo: Map<String, Any>?) {
        try {
            // Timestamps are whole seconds since the epoch, and reason may be null here.
            val data = mutableMapOf<String, Any?>(
                "reason" to reason,
                "message" to message,
                "timestamp" to System.currentTimeMillis() / 1000
            )
            
            // network_info is added only when given.
            if (networkInfo != null) {
                data["network_info"] = networkInfo
            }
            
            val event = mapOf(
                "event" to "reconnect_required",
                "data" to data,
                "timestamp" to System.currentTimeMillis() / 1000
            )
            
            sendEvent(event)
            Logger2.logInfo(this, "Sent reconnect required event: reason=$reason, message=$message")
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to send reconnect required event", e)
        }
    }
    
}
