package app.tunnel

import kotlinx.coroutines.CoroutineScope
import routing.KBLog

/**
 * SR ping companion task fired once per periodic tick.
 *
 * SR ping 伴随任务，在每个周期 tick 中触发一次。
 */
class SrPingCompanionTask(
    private val action: FlowCollectTask,
) {
    suspend fun run(kbLog: CoroutineScope) {
        // The action's failure is logged and swallowed, so one bad tick never stops later ticks.
        // Non-Exception errors are wrapped for the logger.
        runCatching { action() }
            .onFailure { error -> KBLog.e(kbLog, "SR ping companion failed in periodic tick", emptyMap(), error as? Exception ?: Exception(error)) }
    }
}
