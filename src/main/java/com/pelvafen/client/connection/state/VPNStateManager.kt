package com.pelvafen.client.connection.state

import android.content.Context
import android.content.SharedPreferences

import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn

/**
 * VPNStateManager handles VPN state persistence and restoration.
 * 
 * Responsibilities:
 * - State persistence to SharedPreferences for app restart scenarios
 * - State restoration from persistence storage
 * - Unsafe state filtering (Connecting, Disconnecting states are filtered out)
 */
class VPNStateManager(private val context: Context) {
    
    companion object {
        private const val PREFS_NAME = "vpn_state_prefs"
        private const val KEY_LAST_STATE = "last_state"
        private const val KEY_STATE_TIMESTAMP = "state_timestamp"
    }
    
    /**
     * Opened on first use, so constructing the manager touches no storage.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * Persists a VPN state to SharedPreferences for later restoration.
     * Used for app restart scenarios to restore connection state.
     */
    internal fun persistState(state: VPNState) {
        try {
            val timestamp = System.currentTimeMillis()
            // Connecting and Disconnecting are stored as "disconnected", so a restart never
            // resumes a half-finished transition.
            val stateString = when (state) {
                is VPNState.Disconnected -> "disconnected"
                is VPNState.Connected -> "connected"
                is VPNState.Error -> "error"
                is VPNState.Connecting -> "disconnected" // Don't persist transitional states
                is VPNState.Disconnecting -> "disconnected" // Don't persist transitional states
            }
            
            val editor = sharedPreferences.edit()
                .putString(KEY_LAST_STATE, stateString)
                .putLong(KEY_STATE_TIMESTAMP, timestamp)
            
            // Store error details for error states to enable proper restoration
            if (state is VPNState.Error) {
                // Only the error's class simple name and message are kept; a null error stores
                // "Unknown" and "Unknown error".
                editor.putString("last_error_type", state.error?.let { it::class.java.simpleName } ?: "Unknown")
                editor.putString("last_error_message", state.error?.message ?: "Unknown error")
            }
            // apply() updates memory at once and writes to disk in the background.
            editor.apply()
            
            logDebug("State persisted: $stateString")
        } catch (e: Exception) {
            // Persistence failures are logged and swallowed; callers never see an exception.
            logError("Failed to persist state", e)
        }
    }
    
    /**
     * Restores VPN state from SharedPreferences for app restart scenarios.
     * Used to restore connection state after app restart while maintaining safety.
     */
    internal fun restoreStateFromPersistence(): VPNState {
        return try {
            val storedState = sharedPreferences.getString(KEY_LAST_STATE, "disconnected")
            val timestamp = sharedPreferences.getLong(KEY_STATE_TIMESTAMP, 0)
            // With no stored timestamp the default 0 makes the age the whole current epoch time,
            // so it always counts as too old.
            val stateAge = System.currentTimeMillis() - timestamp
            
            // If state is too old (e.g., more than 1 hour), default to disconnected
            val maxStateAge = 3600000L // 1 hour in milliseconds
            // Example: a state stored 3,600,001 ms ago is discarded; one stored exactly 3,600,000
            // ms ago is still used.
            if (stateAge > maxStateAge) {
                logInfo("Persisted state too old (${stateAge}ms), defaulting to disconnected")
                return VPNState.Disconnected
            }
            
            // "connected" has no branch, so it reaches else and restores as Disconnected.
            val restoredState = when (storedState) {
                "disconnected" -> VPNState.Disconnected
                "error" -> {
                    val errorType = sharedPreferences.getString("last_error_type", "ConnectionFailed")
                    val errorMessage = sharedPreferences.getString("last_error_message", "Connection lost during app restart")
                    // Restored errors are always ConnectionFailed, whatever type name was stored.
                    VPNState.Error(
                        VPNServiceError.ConnectionFailed(
                            errorMessage ?: "Unknown error"
                        ),
                        null
                    )
                }
                else -> {
                    logWarn("Unsafe state for restoration: $storedState, defaulting to disconnected")
                    VPNState.Disconnected
                }
            }
            
            logInfo("State restored from persistence: $restoredState")
            restoredState
        } catch (e: Exception) {
            logError("Failed to restore state from persistence", e)
            // Any read failure falls back to Disconnected.
            VPNState.Disconnected
        }
    }
}
