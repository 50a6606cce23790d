/*
 * Serializable pair of an action string and an optional reason that defaults to null.
 */
package com.pelvafen.client.keepalive

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBindingAction(
    val action: String,
    val reason: String? = null
)
