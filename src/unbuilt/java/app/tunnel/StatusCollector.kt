/*
 * Forwards each stats update to the client as a ConnectionStatusChanged reason. It uses the
 * Connected summary or "disconnected". Collecting a StateFlow never completes, hence Nothing.
 */
package app.tunnel

import kotlinx.coroutines.flow.StateFlow

/**
 * Handles connection status updates.
 */
private suspend fun StatusCollector(
    statsFlow: StateFlow<ConnectionStats2>,
    connManager: SdwanClient,
): Nothing {
    statsFlow.collect { status ->
        val summary = if (status is ConnectionStats2.Connected) status.summary else "disconnected"
        connManager.applyChangeReason(ConnectionStatusChanged(summary))
    }
}
