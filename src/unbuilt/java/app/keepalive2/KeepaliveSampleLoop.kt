package app.keepalive2

import kotlinx.coroutines.delay

class KeepaliveSampleLoop(private val service: KeepaliveEngine) {
    suspend fun run() {
        // Without a reporter there is nothing to wait on, so it returns at once.
        val rep = service.reporter ?: return
        // Wait for events from reporter, or retry to get a new reporter
        if (awaitSignal(rep.events)) return
        while (true) {
            delay(service.retryDelayMs)
            // Stops retrying once the reporter is gone.
            val rep2 = service.reporter ?: break
            if (awaitSignal(rep2.events)) return
        }
    }
}
