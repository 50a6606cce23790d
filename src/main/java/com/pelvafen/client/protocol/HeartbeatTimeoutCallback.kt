/*
 * Declares one suspending callback that receives a reason string.
 */
package com.pelvafen.client.protocol

interface HeartbeatTimeoutCallback {
    suspend fun onHeartbeatTimeout(reason: String)
}
