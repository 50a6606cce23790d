package com.pelvafen.client.keepalive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Notice for a group of reason codes, with a localized `title` / `message`
 * pair and their English versions.
 */
@Serializable
data class UserNotice(
    @SerialName("reason_codes") val reasonCodes: List<String> = emptyList(),
    val title: String = "",
    val message: String = "",
    @SerialName("title_en") val titleEn: String = "",
    @SerialName("message_en") val messageEn: String = ""
)
