package app.tunnel

/**
 * Runs the session change with [ChangeReason.ServerError] as the reason.
 */
internal suspend fun TunnelSession.handleServerError() {
    // The failure result is not inspected here; callers get no outcome.
    runWithIoContext(changeReason = ChangeReason.ServerError)
}
