package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.ServerManagerError
import kotlinx.coroutines.flow.StateFlow

/**
 * Core server manager interface
 */
interface ServerManager {
    
    /**
     * Start the server manager
     */
    suspend fun start()
    
    /**
     * Stop the server manager
     */
    suspend fun stop()
    
    /**
     * Set server list URL
     */
    suspend fun setServerListUrl(url: String, skipSslVerification: Boolean = false)
    
    /**
     * Get current server list
     */
    fun getServers(): List<ServerInfo>
    
    /**
     * Get server by its id
     */
    fun getServerById(id: String): ServerInfo?
    
    /**
     * Get server list as StateFlow
     */
    val servers: StateFlow<List<ServerInfo>>
    
    /**
     * Get ping results as StateFlow
     */
    val pingResults: StateFlow<Map<String, Int>>
    
    /**
     * Perform ping test on specific server
     */
    suspend fun pingServer(server: ServerInfo): Int
    
    /**
     * Perform ping test on all servers
     */
    @Throws(ServerManagerError.PingFailed::class)
    suspend fun pingAllServers(): Map<String, Int>
    
    /**
     * Update server list silently (preserve existing ping results)
     */
    @Throws(ServerManagerError.UpdateFailed::class)
    suspend fun updateServerListSilently(servers: List<ServerInfo>)
    
    /**
     * Resolve hostname to IP address
     */
    suspend fun resolveServerIP(hostname: String): String?
    
    /**
     * Get cached IP for hostname
     */
    fun getCachedServerIP(hostname: String): String?
    
    /**
     * Get all cached server IPs
     */
    fun getAllCachedServerIPs(): List<String>
    
    /**
     * Select best server based on ping results
     */
    @Throws(ServerManagerError.NoServersAvailable::class)
    suspend fun selectBestServer(): ServerInfo?
    
    /**
     * Clear all server data and caches
     */
    suspend fun clearServers()
    
}
