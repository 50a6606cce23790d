package com.pelvafen.client.presentation.flutter

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.domain.interfaces.InterfaceInfo
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extension events for PlatformChannelHandler
 */

/**
 * Send status event to Flutter
 */
fun PlatformChannelHandler.sendStatusEvent(status: VPNState) {
    sendEvent("status", status.toFlutterMap())
}

/**
 * Send ping results event to Flutter
 */
fun PlatformChannelHandler.sendPingResultsEvent(servers: List<ServerInfo>) {
    val resultsMap = mapOf("servers" to servers.map { it.toMap() })
    sendEvent("ping_results", resultsMap)
}

/**
 * Send ping complete event to Flutter
 */
fun PlatformChannelHandler.sendPingCompleteEvent() {
    // An empty map, not null, so the listener always receives a data field.
    sendEvent("ping_complete", emptyMap<String, Any>())
}

/**
 * Send connection server event to Flutter
 */
fun PlatformChannelHandler.sendConnectionServerEvent(server: ServerInfo) {
    val eventData = mapOf(
            "server" to server.toMap(),
            "timestamp" to System.currentTimeMillis() / 1000 // Seconds
    )

    sendEvent("conn_server", eventData)
}

/**
 * Send interface info event to Flutter
 */
fun PlatformChannelHandler.sendInterfaceInfoEvent(interfaceInfo: InterfaceInfo) {
    val infoMap = interfaceInfo.toFlutterMap()
    sendEvent("interface_info", infoMap)
}

/**
 * Send traffic statistics event to Flutter
 */
fun PlatformChannelHandler.sendTrafficStatisticsEvent(trafficData: Map<String, Any>) {
    sendEvent("traffic", trafficData)
}

/**
 * Base method to send event to Flutter
 */
fun PlatformChannelHandler.sendEvent(type: String, data: Any) {
    // Runs as a coroutine posted to the main thread, so the caller returns at once, events reach the
    // sink in the order they were sent, and the sink is touched only on the main thread.
    coroutineScope.launch(Dispatchers.Main) {
        withContext(Dispatchers.Main) {
            // The sink is read once into a local so a concurrent detach cannot null it between the
            // check and the send; with no listener the event is dropped, not queued.
            val sink = eventSink
            if (sink == null) {
                logDebug("No event sink available, skipping event", mapOf("type" to type))
                return@withContext
            }

            val eventData = mapOf(
                    "event" to type,
                    "data" to data
            )

            // A failed send is only logged, so one bad event never cancels the scope or stops
            // later events.
            try {
                sink.success(eventData)
            } catch (e: Exception) {
                logError(
                        "Failed to send event to Flutter", mapOf("type" to type), e
                )
            }
        }
    }
}
