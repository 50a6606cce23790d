/*
 * Serializable server ping and update settings in milliseconds, with defaults that fill in any
 * field missing from decoded input.
 */
package com.pelvafen.client.connection.models

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfiguration(
    val pingTimeout: Long = 5000,
    val pingPacketTimeout: Long = 2000,
    val pingInterval: Long = 15_000,
    val updateInterval: Long = 3_600_000,  // 1 hour
    val maxConcurrentPings: Int = 20,
    val maxRetries: Int = 3
) {
    companion object {
        /**
         * One shared instance holding every constructor default.
         */
        val default = ServerConfiguration()
    }
}
