package com.pelvafen.client.keepalive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** posture_ack — 上报结果确认。 */
@Serializable
data class PostureAck(
    val status: String = "",
    @SerialName("user_notice") val userNotice: UserNotice? = null,
)
