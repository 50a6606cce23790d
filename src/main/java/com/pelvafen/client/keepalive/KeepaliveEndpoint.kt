package com.pelvafen.client.keepalive

import kotlinx.serialization.Serializable

/**
 * Keepalive endpoint configuration from the decrypted config file.
 */
@Serializable
data class KeepaliveEndpoint(
    val endpoint: String = "",
    val interval: Int = 600
)
