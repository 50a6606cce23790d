package app.flutter

import androidx.core.util.Consumer
import kotlinx.coroutines.flow.Flow

/**
 * Collects [flow] and passes each value to [listener].
 */
class ServerListSyncJob(
    private val flow: Flow<Any?>,
    private val listener: Consumer<Any?>,
) {
    /**
     * Suspends until the flow completes; each value goes to the listener through kind 0 of the
     * dispatcher.
     */
    suspend fun run() {
        flow.collect(FlowDispatcher(0, listener))
    }
}
