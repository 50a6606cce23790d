package com.pelvafen.client.keepalive

import kotlinx.serialization.Serializable

/**
 * Reference to the posture config: its version and whether it was updated.
 */
@Serializable
data class PostureConfigRef(
    val version: String = "",
    val updated: Boolean = false
)
