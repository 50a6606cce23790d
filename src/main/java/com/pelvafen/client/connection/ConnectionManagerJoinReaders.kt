/*
 * Suspends the caller until the connection manager's TUN and UDP reader jobs finish, joining each
 * only when its flag is set, TUN first, then UDP.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.joinReaders(
    connectionManager: ConnectionManager,
    tunActive: Boolean,
    udpActive: Boolean
) {
    // 统一进入 join 区域：
    // - TUN 路径在这里等待读取任务结束。
    // - UDP 路径在这里等待读取任务结束。
    if (tunActive) {
        // 读取任务存在时等待其结束，随后记录日志
        connectionManager.tunReaderJob?.join()
        // This runs even when tunReaderJob is null, because the safe-call skips the join rather
        // than failing.
        logInfo("TUN reader join completed")
    }
    if (udpActive) {
        // 读取任务存在时等待其结束，随后记录日志
        connectionManager.udpReaderJob?.join()
        // Reached only after any TUN join has finished, so both joins happen in order, not in
        // parallel.
        logInfo("UDP reader join completed")
    }
}
