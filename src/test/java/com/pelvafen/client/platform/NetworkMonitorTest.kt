package com.pelvafen.client.platform

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Network events reach the delegate as onNetworkChanged only while the VPN is connected. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkMonitorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val changes = mutableListOf<Pair<String, Int>>()

    private val delegate = object : NetworkMonitorDelegate {
        override fun onNetworkAvailable(network: Network) {}
        override fun onNetworkLost(network: Network) {}
        override fun onNetworkChanged(activeInterface: String, interfaceType: Int) { changes.add(activeInterface to interfaceType) }
        override fun getRecordedPhysicalInterfaceInfo() = Pair("unknown", "unknown")
        override fun shouldTriggerReconnection(oldInterfaceType: Int, newInterfaceType: Int) = true
    }

    private fun switchTo(transport: Int) {
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun transportChangeIsReportedOnlyWhileConnected() {
        switchTo(NetworkCapabilities.TRANSPORT_WIFI)
        val monitor = NetworkMonitor(context).apply { setDelegate(delegate); startMonitoring() }
        switchTo(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(changes.isEmpty())

        monitor.setVPNConnected(true)
        switchTo(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(listOf("network_type_changed" to NetworkCapabilities.TRANSPORT_WIFI), changes)

        monitor.stopMonitoring()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }
}
