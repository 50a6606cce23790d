/*
 * Calls owner.pingAllServers() once per run and logs any thrown failure through KBLog instead of
 * rethrowing it.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import routing.KBLog

/**
 * Periodic full `pingAllServers()` task.
 *
 * 周期性 `pingAllServers()` 任务。
 */
class PingAllServersTask(
    private val owner: ServerManager,
) {
    suspend fun run(kbLog: CoroutineScope) {
        // Throwables that are not Exceptions are wrapped, because KBLog.e receives an Exception
        // here.
        runCatching { owner.pingAllServers() }
            .onFailure { error -> KBLog.e(kbLog, "iWAN pingAllServers failed in periodic tick", emptyMap(), error as? Exception ?: Exception(error)) }
    }
}
