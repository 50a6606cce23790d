package com.pelvafen.client.platform;

import android.net.Network;

import kotlin.Pair;

/**
 * Delegate interface for handling network events.
 */
public interface NetworkMonitorDelegate {
    /**
     * Called when a network becomes available.
     * 
     * @param network The newly available network
     */
    void onNetworkAvailable(Network network);
    
    /**
     * Called when a network is lost.
     * 
     * @param network The lost network
     */
    void onNetworkLost(Network network);
    
    /**
     * Called when network changes (type change or information update).
     * 
     * @param activeInterface The active interface name
     * @param interfaceType The interface type
     */
    void onNetworkChanged(String activeInterface, int interfaceType);
    
    /**
     * Get recorded physical interface information.
     * 
     * @return Pair of (activeInterface, interfaceType)
     */
    Pair<String, String> getRecordedPhysicalInterfaceInfo();
    
    /**
     * Should trigger reconnection check.
     * 
     * @param oldInterfaceType The old interface type
     * @param newInterfaceType The new interface type
     * @return true if reconnection should be triggered, false otherwise
     */
    boolean shouldTriggerReconnection(int oldInterfaceType, int newInterfaceType);
}
