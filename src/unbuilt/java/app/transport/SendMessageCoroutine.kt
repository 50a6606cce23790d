package app.transport

import app.tunnel.TunnelSession

/**
 * Calls [TunnelSession.handleHeartbeatTimeout] with [message] and ignores any exception it throws.
 */
suspend fun TunnelSession.sendMessageCoroutine(message: String) {
    // Any failure from the timeout handler is swallowed here, so callers never see it.
    try {
        handleHeartbeatTimeout(message)
    } catch (e: Exception) {
        // Ignored
    }
}
