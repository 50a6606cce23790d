/*
 * Passes the same server list to each registered update callback in list order. An exception from
 * one callback is logged and does not stop the callbacks after it.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.infrastructure.logging.logError
import kotlinx.coroutines.CoroutineScope

class NotifyUpdateCallbacksBlock(
    private val callbacks: List<(List<ServerInfo>) -> Unit>,
    private val servers: List<ServerInfo>
) {
    suspend operator fun CoroutineScope.invoke() {
        callbacks.forEach { callback ->
            try {
                callback(servers)
            } catch (e: Exception) {
                logError("Update callback error: ${e.message}", e)
            }
        }
    }
}
