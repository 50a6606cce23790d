package app.transport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [disconnectCoroutine] on [Dispatchers.IO] and waits for it to finish.
 */
suspend fun TunnelClient.disconnectLaunchCoroutine() {
    // The caller suspends until disconnect finishes on the IO dispatcher.
    withContext(Dispatchers.IO) {
        disconnectCoroutine()
    }
}
