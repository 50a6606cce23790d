/*
 * Disconnects the manager with the server-error reason and discards the disconnect result.
 */
package com.pelvafen.client.connection

internal suspend fun handleServerError(manager: ConnectionManager) {
            manager.disconnect(DisconnectReason.ServerError)
        }
