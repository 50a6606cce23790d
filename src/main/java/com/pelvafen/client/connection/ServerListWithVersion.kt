package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerInfo

/**
 * Server list data with version information
 */
data class ServerListWithVersion(
    val servers: List<ServerInfo>,
    val version: String
)
