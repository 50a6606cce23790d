package com.pelvafen.client.protocol.models

import com.pelvafen.client.infrastructure.logging.logInfo

/**
 * Protocol state machine for thread-safe state management
 */
class ProtocolStateMachine {
    /**
     * All state and session fields are read and written only under this lock.
     */
    private val lock = Any()
    private var currentState = ProtocolState.FREE
    private val stateHistory = mutableListOf<StateTransition>()

    // Session related data
    private var sessionID: UShort = 0u
    private var token: UInt = 0u
    private var lastHeartbeat: Long = 0

    /**
     * Get current state
     */
    val state: ProtocolState
        get() = synchronized(lock) { currentState }

    /**
     * Try to transition to a new state
     */
    fun setState(newState: ProtocolState, reason: String = "State change") {
        synchronized(lock) {
            val oldState = currentState

            // No validation - any state transition is allowed
            if (newState != oldState) {
                // Setting the current state again records no transition.
                val transition = StateTransition(
                    fromState = oldState,
                    toState = newState,
                    reason = reason
                )

                stateHistory.add(transition)

                // Keep only last 100 transitions
                if (stateHistory.size > 100) {
                    // Dropping the oldest entry caps the history at 100 transitions. Removing
                    // index 0 shifts the whole list, which is acceptable at this size.
                    stateHistory.removeAt(0)
                }

                currentState = newState

            }
        }
    }

    /**
     * Force reset to initial state
     */
    fun reset() {
        synchronized(lock) {
            val oldState = currentState
            val reason = "State machine reset"

            // Unlike setState, reset always records a transition, even when already FREE.
            val transition = StateTransition(
                fromState = oldState,
                toState = ProtocolState.FREE,
                reason = reason
            )

            stateHistory.add(transition)

            // Keep only last 100 transitions
            if (stateHistory.size > 100) {
                stateHistory.removeAt(0)
            }

            currentState = ProtocolState.FREE

            // Clear session data
            sessionID = 0u
            token = 0u
            lastHeartbeat = 0
        }
    }

    /**
     * Update session information
     */
    fun setSessionInfo(sessionID: UShort, token: UInt) {
        synchronized(lock) {
            this.sessionID = sessionID
            this.token = token
            // Only a presence flag is logged; the session ID and token values are not.
            logInfo("Session info updated", mapOf(
                "has_session" to true
            ))
        }
    }

    /**
     * Update last heartbeat timestamp
     */
    fun updateHeartbeat() {
        synchronized(lock) {
            lastHeartbeat = System.currentTimeMillis()
        }
    }


    /**
     * Get session information
     */
    fun getSessionInfo(): Pair<UShort, UInt> {
        synchronized(lock) {
            // sessionID and token are read together under the lock, so the caller never sees one
            // updated without the other.
            return Pair(sessionID, token)
        }
    }

    /**
     * Get last heartbeat timestamp
     */
    fun getLastHeartbeat(): Long {
        synchronized(lock) {
            return lastHeartbeat
        }
    }

    /**
     * Clear session information
     */
    fun clearSession() {
        // State is left unchanged; only session data and the heartbeat are zeroed.
        synchronized(lock) {

            // Clear session data
            sessionID = 0u
            token = 0u
            lastHeartbeat = 0
        }
    }
}
