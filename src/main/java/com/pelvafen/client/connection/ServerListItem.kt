package com.pelvafen.client.connection

import kotlinx.serialization.Serializable

/**
 * 服务器列表项数据类
 */
@Serializable
data class ServerListItem(
    val id: Int,
    val isauto: Boolean,
    val name: String,
    val name_en: String,
    val serverName: String,
    val serverPort: Int
)
