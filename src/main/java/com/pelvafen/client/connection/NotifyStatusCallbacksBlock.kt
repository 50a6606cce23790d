/*
 * Calls each registered status callback in list order with the server id and status. If a callback
 * throws, the error is logged and the remaining callbacks still run.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerStatus
import com.pelvafen.client.infrastructure.logging.logError
import kotlinx.coroutines.CoroutineScope

class NotifyStatusCallbacksBlock(
    private val callbacks: List<(String, ServerStatus) -> Unit>,
    private val serverId: String,
    private val status: ServerStatus
) {
    suspend operator fun CoroutineScope.invoke() {
        callbacks.forEach { callback ->
            try {
                callback(serverId, status)
            } catch (e: Exception) {
                logError("Status callback error: ${e.message}", e)
            }
        }
    }
}
