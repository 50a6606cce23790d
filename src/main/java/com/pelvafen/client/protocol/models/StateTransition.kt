package com.pelvafen.client.protocol.models

/**
 * State transition event
 */
data class StateTransition(
    val fromState: ProtocolState,
    val toState: ProtocolState,
    val reason: String,
    val timestamp: Long = System.currentTimeMillis()
)
