package app.transport

import kotlinx.coroutines.cancel
import state.ConnectionState

/**
 * Sends the close packet when the session is in DATA state, then marks the session CLOSED,
 * resets its counters, clears the pending requests and cancels the client's coroutine scope.
 * A failed close packet does not stop the remaining steps; any exception is ignored.
 */
suspend fun TunnelClient.disconnectCoroutine() {
    try {
        // The state is read under the lock, but it may change before the close packet is sent.
        val currentState = synchronized(sessionState.lock) { sessionState.state }
        if (currentState == ConnectionState.DATA) {
            // The close packet is sent only in DATA state; if it throws, the later steps,
            // including CLOSED and the scope cancel, still run.
            try {
                sendClosePacket()
            } catch (e: Exception) {
                // Ignored
            }
        }

        sessionState.setState(ConnectionState.CLOSED, message = "Disconnected")
        // Both counters are reset under one lock, so no reader sees one reset without the other.
        synchronized(sessionState.lock) {
            sessionState.connectAttempts = 0
            sessionState.reconnectCount = 0
        }
        pendingRequests.clear()
        // Cancel the client's coroutine scope
        coroutineScope.cancel()
    } catch (e: Exception) {
        // Ignored
    }
}
