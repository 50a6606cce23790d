/*
 * Pairs each screen-off broadcast with the next screen-on through two fields kept between calls.
 * The reconnect request goes back to the same service instance that owns this receiver, as a
 * startService intent.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.pelvafen.client.connection.flutter.VPNStateEventSender
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.vpn.MobileVpnService

/**
 * Screen on/off receiver that MobileVpnService registers. When the VPN was connected as the screen
 * went off and has dropped to disconnected or error by the time it comes back on, it sends the
 * service a RECONNECT with the reason screen_lock_recovery and how long the screen was off.
 */
class ScreenStateReceiver(private val service: MobileVpnService) : BroadcastReceiver() {
    /**
     * elapsedRealtime keeps counting through deep sleep, so the measured lock time includes it.
     */
    private var screenOffAt = 0L
    private var connectedAtScreenOff = false

    override fun onReceive(context: Context, intent: Intent) {
        // Read once before branching, so each case sees the state at the moment of the broadcast.
        val state = service.engine.getState().value
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> {
                screenOffAt = SystemClock.elapsedRealtime()
                connectedAtScreenOff = state.isConnected()
            }
            Intent.ACTION_SCREEN_ON -> {
                val wasConnected = connectedAtScreenOff
                // Cleared at once, so a second screen-on without a new screen-off never triggers
                // another reconnect; a screen-on with no earlier screen-off does nothing.
                connectedAtScreenOff = false
                // A connect or disconnect still running is left to finish on its own.
                if (!wasConnected || state.isConnected() || state.isOperationInProgress()) return
                // For example, screen off at 1000 ms and on at 61000 ms gives 60000.
                val lockDurationMs = SystemClock.elapsedRealtime() - screenOffAt
                logInfo("VPN lost while the screen was off, requesting reconnection",
                    mapOf("lock_duration_ms" to lockDurationMs, "current_state" to state.getName()))
                service.startService(
                    Intent(service, MobileVpnService::class.java)
                        .setAction("com.pelvafen.client.RECONNECT")
                        .putExtra("reason", VPNStateEventSender.RECONNECT_REASON_SCREEN_LOCK_RECOVERY)
                        .putExtra("lock_duration_ms", lockDurationMs)
                )
            }
        }
    }
}
