/*
 * Turns every connectivity callback for a network into a request for the owning NetworkMonitor to
 * run its check. Each of the five overrides null-checks its arguments and otherwise ignores their
 * contents. Each calls scheduleCheck only while owner.registered reads true, so events delivered
 * after the monitor clears that flag are dropped. Any merging or ordering of the resulting checks
 * is left to scheduleCheck.
 */
package com.pelvafen.client.platform;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    /**
     * The owner's registered flag gates every callback and is read fresh on each event, never
     * cached here.
     */
    public final NetworkMonitor owner;

    public NetworkChangeCallback(NetworkMonitor networkMonitor) {
        this.owner = networkMonitor;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        // checkNotNullParameter throws a NullPointerException naming the parameter if null
        // arrives.
        Intrinsics.checkNotNullParameter(network, "network");
        if (this.owner.registered.get()) {
            this.owner.scheduleCheck();
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onBlockedStatusChanged(Network network, boolean blocked) {
        // The blocked value is not consulted, so blocking and unblocking trigger the same check.
        Intrinsics.checkNotNullParameter(network, "network");
        if (this.owner.registered.get()) {
            this.owner.scheduleCheck();
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
        if (this.owner.registered.get()) {
            this.owner.scheduleCheck();
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
        if (this.owner.registered.get()) {
            this.owner.scheduleCheck();
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        if (this.owner.registered.get()) {
            this.owner.scheduleCheck();
        }
    }
}
