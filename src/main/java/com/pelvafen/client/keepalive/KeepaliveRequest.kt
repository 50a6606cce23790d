package com.pelvafen.client.keepalive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * keepalive 请求体：
 * {"domain":"","type":"","oem_name":"","device_id":"","server_id":""}
 */
@Serializable
data class KeepaliveRequest(
    val domain: String = "",
    val type: String = "",
    @SerialName("oem_name") val oemName: String = "",
    @SerialName("device_id") val deviceId: String = "",
    @SerialName("server_id") val serverId: String = "",
)
