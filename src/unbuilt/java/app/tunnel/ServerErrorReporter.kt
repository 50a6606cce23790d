package app.tunnel

/**
 * Handles server error events.
 */
private suspend fun ServerErrorReporter(connManager: SdwanClient) {
    // Forwards a fixed ServerError reason.
    connManager.applyChangeReason(ChangeReason.ServerError)
}
