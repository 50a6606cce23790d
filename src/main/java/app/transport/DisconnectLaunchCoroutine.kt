package app.transport

import com.pelvafen.client.protocol.SDWANProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [SDWANProtocol.cleanup] (TunnelClient's disconnectCoroutine) on [Dispatchers.IO] and waits for it to finish.
 */
suspend fun SDWANProtocol.disconnectLaunchCoroutine() {
    // The caller suspends until disconnect finishes on the IO dispatcher.
    withContext(Dispatchers.IO) {
        cleanup()
    }
}
