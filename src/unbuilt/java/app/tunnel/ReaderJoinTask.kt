/*
 * Waits first for the owner's TUN reader job, then for its UDP reader job, each only if its flag
 * is set. A null job is skipped, but completion is still logged.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class ReaderJoinTask(
    private val joinTun: Boolean,
    private val owner: SdwanClient,
    private val joinUdp: Boolean
) {
    suspend fun run(scope: CoroutineScope) {
        if (joinTun) {
            owner.tunReaderJob?.join()
            Logger2.info(scope, "TUN reader join completed")
        }
        if (joinUdp) {
            owner.udpReaderJob?.join()
            Logger2.info(scope, "UDP reader join completed")
        }
    }
}
