/*
 * Serializable config record mapping snake_case JSON keys to fields. Every field has a default, so
 * missing keys still decode.
 */
package com.pelvafen.client.keepalive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Credentials use AuthCredentialsSerializer in place of a generated serializer.
 */
@Serializable
data class KeepaliveConfigFile(
    @SerialName("domain") val domain: String = "",
    @SerialName("type") val type: String = "",
    @SerialName("oem_name") val oemName: String = "",
    @SerialName("device_id") val deviceId: String = "",
    @SerialName("keepalive") val keepalive: KeepaliveEndpoint = KeepaliveEndpoint(),
    @SerialName("credentials") @Serializable(with = AuthCredentialsSerializer::class) val credentials: AuthCredentials = AuthCredentials()
)
