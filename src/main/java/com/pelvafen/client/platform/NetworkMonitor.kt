/*
 * Turns default-network callbacks into at most one check per quiet second, run on the main thread,
 * and reports what the check finds to a delegate. startMonitoring snapshots the network and
 * transport before it registers, so the first check compares against the state at start.
 * stopMonitoring cancels any pending check before it unregisters. A delegate must be set first,
 * because a check without one returns early.
 */
package com.pelvafen.client.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.network.NetworkUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches the default network through [NetworkChangeCallback] (written from ConnectionManager's
 * calls and that callback). Every event schedules one check, debounced by [CHECK_DELAY_MS]; the
 * check reports a lost or new network and, while the VPN is connected, a change of transport or of
 * the physical interface recorded at connect time as onNetworkChanged(changeType, transport).
 */
class NetworkMonitor(private val context: Context) {

    companion object {
        private const val CHECK_DELAY_MS = 1000L
    }

    @JvmField
    val registered = AtomicBoolean(false)

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callback = NetworkChangeCallback(this)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single shared Runnable, so that removeCallbacks can find and cancel the check that is
     * pending.
     */
    private val check = Runnable { checkNetwork() }

    @Volatile
    private var delegate: NetworkMonitorDelegate? = null

    @Volatile
    private var vpnConnected = false

    private var lastNetwork: Network? = null
    /**
     * -1 stands for no network, or for a network with none of Wi-Fi, cellular or ethernet.
     */
    private var lastTransport = -1

    fun setDelegate(delegate: NetworkMonitorDelegate) {
        this.delegate = delegate
    }

    fun setVPNConnected(connected: Boolean) {
        vpnConnected = connected
    }

    fun startMonitoring() {
        if (!registered.compareAndSet(false, true)) return
        lastNetwork = connectivityManager.activeNetwork
        lastTransport = transportOf(lastNetwork)
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun stopMonitoring() {
        if (!registered.compareAndSet(true, false)) return
        handler.removeCallbacks(check)
        connectivityManager.unregisterNetworkCallback(callback)
    }

    fun scheduleCheck() {
        // Removing before posting debounces the events. Three events 200 ms apart give one check
        // 1000 ms after the last one, about 1.4 s after the first.
        handler.removeCallbacks(check)
        handler.postDelayed(check, CHECK_DELAY_MS)
    }

    private fun transportOf(network: Network?): Int {
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) } ?: return -1
        // The transports are tested in this order, so a network that has both Wi-Fi and cellular
        // counts as Wi-Fi.
        return listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET)
            .firstOrNull { capabilities.hasTransport(it) } ?: -1
    }

    private fun checkNetwork() {
        // Returning here leaves the snapshot as it was, so the next check still compares against
        // the older state.
        val delegate = delegate ?: return
        if (!registered.get()) return
        val network = connectivityManager.activeNetwork
        val previous = lastNetwork
        val oldTransport = lastTransport
        val transport = transportOf(network)
        lastNetwork = network
        lastTransport = transport

        // A lost network reports only the previous one and stops there, because change detection
        // needs a current network.
        if (network == null) {
            if (previous != null) delegate.onNetworkLost(previous)
            return
        }
        if (network != previous) delegate.onNetworkAvailable(network)
        // A new network is reported whether or not the VPN is up. Transport and interface changes
        // are reported only while it is up.
        if (!vpnConnected) return

        val recorded = delegate.getRecordedPhysicalInterfaceInfo()
        val current = NetworkUtils.getPhysicalInterfaceInfo(context)
        val changeType = when {
            // A transport change is tested first, but only if the delegate accepts the old and new
            // transport pair. If the delegate declines, the interface comparison still runs.
            transport != oldTransport && delegate.shouldTriggerReconnection(oldTransport, transport) -> "network_type_changed"
            // "unknown" on either side skips the comparison, so a failed lookup is not taken for a
            // change.
            current.first != "unknown" && recorded.first != "unknown" && current != recorded -> "physical_interface_changed"
            else -> return
        }
        logInfo("Physical network changed", mapOf("change_type" to changeType, "recorded" to recorded.toString(), "current" to current.toString()))
        delegate.onNetworkChanged(changeType, transport)
    }
}
