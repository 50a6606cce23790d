/*
 * Disconnects the manager with the server-initiated reason and only logs the outcome: a failed
 * result logs its exception message, or "unknown" when it has none, and a thrown exception is
 * logged together with the exception itself. Nothing is rethrown or returned, so callers cannot
 * tell whether the disconnect succeeded.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope

/**
     * Handle server-initiated disconnection
     */
internal suspend fun CoroutineScope.handleServerInitiatedDisconnect(manager: ConnectionManager) {
    try {
        val disconnectResult = manager.disconnect(DisconnectReason.ServerInitiated)
            if (disconnectResult.isSuccess) {
                logInfo("Server-initiated disconnect completed successfully")
            } else {
                        logError("Server-initiated disconnect failed", mapOf(
                            "error" to (disconnectResult.exceptionOrNull()?.message ?: "unknown")
                        ))
            }
        } catch (e: Exception) {
                    logError("Failed to handle server-initiated disconnect", mapOf(
                        "error" to (e.message ?: "unknown")
                    ), e)
        }
    }
