/*
 * Models a VPN connection as a closed set of five states that can be parcelled between Android
 * components. Each state renders itself for a Flutter method channel as a lowercase status string
 * or as a key/value map that always carries "status", "message" and "timestamp". Query helpers
 * classify the current state, and the companion object decides which moves between states are
 * allowed.
 */
package com.pelvafen.client.connection.models

import android.os.Parcelable
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.connection.models.VPNStateKt.getNowSecs
import kotlinx.parcelize.Parcelize

/**
 * VPN state representation for external consumption
 * Compatible with Flutter method channel interface
 */
sealed class VPNState : Parcelable {
    @Parcelize
    object Disconnected : VPNState()
    
    /**
     * The progress enum reaches Flutter as its constant name lowercased.
     */
    @Parcelize
    data class Connecting(
        val server: ServerInfo,
        val progress: ConnectionProgress
    ) : VPNState()
    
    /**
     * The Flutter map converts connectedAt by integer division, so 1500 ms becomes 1 second, and
     * sends a null latencyMs as -1.
     */
    @Parcelize
    data class Connected(
        val server: ServerInfo,
        val connectedAt: Long, // timestamp in milliseconds
        val tunnelIP: String,
        val latencyMs: Int? = null
    ) : VPNState()
    
    @Parcelize
    object Disconnecting : VPNState()
    
    /**
     * lastServer lets getConnectedServer still report a server after a failure; when it is null
     * the Flutter map sends an empty map.
     */
    @Parcelize
    data class Error(
        val error: VPNServiceError,
        val lastServer: ServerInfo? = null
    ) : VPNState()
    
    /**
     * Convert state to status string for Flutter
     */
    val flutterStatusString: String get() {
        /**
         * The when is exhaustive over the sealed class, so adding a state breaks compilation here,
         * in toFlutterMap, getName and the transition check until each handles it.
         */
        return when (this) {
            is Disconnected -> "disconnected"
            is Connecting -> "connecting"
            is Connected -> "connected"
            is Disconnecting -> "disconnecting"
            is Error -> "error"
        }
    }
    
    /**
     * Convert state to Flutter-compatible map
     */
    fun toFlutterMap(): Map<String, Any?> {
        // Status values repeat flutterStatusString literally, so both must change together.
        return when (this) {
            is Disconnected -> mapOf(
                "status" to "disconnected",
                "message" to "disconnected",
                "timestamp" to getNowSecs()
            )
            
            is Connecting -> mapOf(
                "status" to "connecting",
                "message" to "connecting",
                "server" to server.toMap(),
                "progress" to progress.name.lowercase(),
                "timestamp" to getNowSecs()
            )
            
            is Connected -> mapOf(
                "status" to "connected",
                "message" to "connected",
                "server" to server.toMap(), // ServerInfo implements toMap()
                "connected_time" to (connectedAt / 1000), // Convert to seconds
                "tunnel_ip" to tunnelIP,
                "latency_ms" to (latencyMs ?: -1),
                "timestamp" to getNowSecs()
            )
            
            is Disconnecting -> mapOf(
                "status" to "disconnecting",
                "message" to "disconnecting",
                "timestamp" to getNowSecs()
            )
            
            is Error -> mapOf(
                "status" to "error",
                "message" to error.getUserFriendlyMessage(),
                "error" to error.toMap(),
                "last_server" to (lastServer?.toMap() ?: emptyMap<String, Any>()),
                "timestamp" to getNowSecs()
            )
        }
    }
    
    /**
     * Get currently connected server (if any)
     */
    fun getConnectedServer(): ServerInfo? {
        // Returns the target server while Connecting and the last known server in Error, not only
        // when Connected.
        return when (this) {
            is Connected -> server
            is Connecting -> server
            is Error -> lastServer
            else -> null
        }
    }
    
    /**
     * Check if state represents a connected status
     */
    fun isConnected(): Boolean = this is Connected
    
    /**
     * Check if state represents a disconnected status  
     */
    fun isDisconnected(): Boolean = this is Disconnected
    
    /**
     * Check if state represents a disconnecting status
     */
    fun isDisconnecting(): Boolean = this is Disconnecting
    
    /**
     * Check if state represents a transitional status
     */
    fun isOperationInProgress(): Boolean = this is Connecting || this is Disconnecting
    
    /**
     * Get state name
     */
    fun getName(): String {
        // Capitalised names differ from the lowercase Flutter status strings.
        return when (this) {
            is Disconnected -> "Disconnected"
            is Connecting -> "Connecting"
            is Connected -> "Connected"
            is Disconnecting -> "Disconnecting"
            is Error -> "Error"
        }
    }
    
    companion object {
        /**
         * Check if state transition is valid
         */
        fun isValidStateTransition(from: VPNState, to: VPNState): Boolean {
            // Same state is always valid
            if (from::class == to::class) return true
            
            // Connected cannot go straight to Connecting and must pass through Disconnecting or
            // Error; Error cannot reach Connected without Connecting. Because the earlier check
            // compares only classes, Connecting to server A then Connecting to server B is
            // accepted.
            return when (from) {
                is Disconnected -> to is Connecting || to is Error
                is Connecting -> to is Connected || to is Error || to is Disconnecting
                is Connected -> to is Disconnecting || to is Error
                is Disconnecting -> to is Disconnected || to is Error
                is Error -> to is Connecting || to is Disconnected
            }
        }
    }
}
