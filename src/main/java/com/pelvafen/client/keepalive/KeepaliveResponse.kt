package com.pelvafen.client.keepalive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * keepalive 响应：
 *   { "timestamp":"...", "posture_ack":{...}, "posture":{...}, "device_binding":{...} }
 */
@Serializable
data class KeepaliveResponse(
    val timestamp: String = "",
    @SerialName("posture_ack") val postureAck: PostureAck? = null,
    val posture: PostureConfigRef? = null,
    @SerialName("device_binding") val deviceBinding: DeviceBindingAction? = null,
)
