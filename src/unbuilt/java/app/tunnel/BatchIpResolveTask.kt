/*
 * Resolves every server's hostname concurrently on the IO dispatcher, giving each to an
 * IpResolveTask that shares one five-permit semaphore. It then logs how many succeeded and failed.
 */
package app.tunnel

import app.server.ServerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import routing.Logger2

class BatchIpResolveTask(
    private val servers: List<ServerInfo>,
    private val owner: ServerManager
) {
    /**
     * 并发解析所有服务器的IP，并记录成功与失败的数量。
     */
    suspend fun run(scope: CoroutineScope) {
        try {
            // 最多同时进行5个解析
            val semaphore = Semaphore(5)
            
            // 并发解析所有服务器IP
            val results = servers.map { server ->
                scope.async(Dispatchers.IO) {
                    IpResolveTask(semaphore, owner, server).run(this)
                }
            }.awaitAll()
            
            // 统计解析结果
            var successCount = 0
            for (success in results) {
                if (success) successCount++
            }
            // Failures are derived from the total rather than counted. IpResolveTask returns false
            // both for a null result and for an exception it caught. For example, 10 servers with
            // 7 true results log 3 failures.
            val failureCount = servers.size - successCount
            
            Logger2.info(scope, "Batch IP resolution completed", mapOf(
                "total_servers" to servers.size,
                "successful_resolves" to successCount,
                "failed_resolves" to failureCount
            ))
        } catch (e: Exception) {
            // An exception that escapes a child, surfacing through awaitAll, lands here, and no
            // counts are logged.
            Logger2.error(scope, "Batch IP resolution failed: ${e.message}", e)
        }
    }
}
