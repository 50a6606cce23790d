package com.pelvafen.client.domain.interfaces

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.VPNState

/**
 * Interface for VPN service operations
 */
interface VPNServiceInterface {

    /**
     * Check if VPN service is initialized
     */
    val isInitialized: Boolean

    /**
     * Initialize VPN service
     */
    suspend fun initialize(): Result<Any>

    /**
     * Login with credentials
     */
    suspend fun login(username: String, password: String): Result<Any>

    /**
     * Set server credentials
     */
    suspend fun setServerCredentials(config: Map<String, Pair<String, String>>): Result<Any>

    /**
     * Set server list URL
     */
    suspend fun setServerListUrl(url: String): Result<Any>

    /**
     * Load server list from source
     */
    suspend fun reloadServerList(
        source: String,
        lnk: String,
        serverId: String,
        lnkType: String = "serverlist"
    ): Result<Any>

    /**
     * Get server list
     */
    suspend fun getServers(): List<ServerInfo>

    /**
     * Ping specific server
     */
    suspend fun pingServer(serverId: String): Int

    /**
     * Ping all servers
     */
    suspend fun pingServers(): Result<Any>

    /**
     * Connect to VPN server
     */
    suspend fun connect(serverId: String): Result<Any>

    /**
     * Disconnect from VPN
     */
    suspend fun disconnect(): Result<Any>

    /**
     * Get VPN connection status
     */
    suspend fun getStatus(): VPNState

    /**
     * Load IP filter from source
     */
    suspend fun reloadIpFilter(source: String, lnk: String, lnkType: String): Result<Any>

    /**
     * Clear IP filter cache
     */
    suspend fun clearIpFilterCache(serverId: String): Result<Any>

    /**
     * Force reset VPN connection state
     */
    suspend fun forceResetConnectionState(reason: String): Result<Any>

    /**
     * Reload keepalive configuration
     */
    suspend fun reloadKeepalive(config: Map<String, Any?>): Result<Any>

    /**
     * Clear keepalive configuration
     */
    suspend fun clearKeepalive(config: Map<String, Any?>): Result<Any>

    /**
     * Get current interface information
     */
    suspend fun getInterfaceInfo(): InterfaceInfo

    /**
     * Health check for VPN service
     */
    suspend fun isHealthy(): Boolean
}
