package app.tunnel

import net.evmevik.SREntry

/**
 * Job for handling bootstrap phase.
 */
internal class SessionHandlerJob(
    private val service: TunnelSession
) {
    /**
     * Handles bootstrap phase.
     */
    suspend operator fun invoke(sessionState: SREntry) = service.bootstrap(sessionState)
}
