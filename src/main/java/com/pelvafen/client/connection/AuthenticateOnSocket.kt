/*
 * Sends a login over the existing UDP connection's socket by passing the credentials, MTU and
 * optional target IP to the protocol, with fast set to false, and returns the protocol's result
 * unchanged.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.network.UDPConnection
import com.pelvafen.client.protocol.AuthenticationResult
import com.pelvafen.client.protocol.SDWANProtocol

/**
 * Actual UDP login/auth write via `protocol.authenticateWithSocket`.
 * Used by [performAuthentication].
 */
internal suspend fun authenticateOnSocket(
    protocol: SDWANProtocol,
    connection: UDPConnection,
    username: String,
    password: String,
    authMtu: Short,
    targetIP: String?,
): AuthenticationResult {
    return protocol.authenticateWithSocket(
        connection.socket,
        username,
        password,
        authMtu,
        targetIP = targetIP,
        fast = false,
    )
}
