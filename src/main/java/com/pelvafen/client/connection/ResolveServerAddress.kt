/*
 * Turns a server hostname into an InetAddress, asking the server manager's cache first and its
 * resolver only on a cache miss. Either string result is parsed with InetAddress.getByName. A null
 * from the resolver and any exception both end in null and are each logged as an error, so callers
 * see only an address or null.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress

/**
     * Resolve server address to IP, preferring the cached server IP
     */
internal suspend fun CoroutineScope.resolveServerAddress(manager: ConnectionManager, address: String):InetAddress? {
    return try {
        logDebug("Resolving server address using IP cache", mapOf(
            "hostname" to address
        ))
            
            // Use ServerManager's cached IP if present
            val resolvedIp = manager.serverManager.getCachedServerIP(address)
            
            val ipAddress = if (resolvedIp != null) {
                        logInfo("Using cached server IP", mapOf(
                            "hostname" to address,
                            "cached_ip" to resolvedIp
                        ))
                // If the cached string is an IP literal, getByName only parses it with no lookup;
                // a string that cannot be resolved throws UnknownHostException, which the catch
                // below turns into null.
                InetAddress.getByName(resolvedIp)
            } else {
                // Fall back to ServerManager's resolution if not cached
                val dns = manager.serverManager.resolveServerIP(address)
                        if (dns != null) {
                            logInfo("Server address resolved and cached", mapOf(
                                "hostname" to address,
                                "resolved_ip" to dns
                            ))
                    InetAddress.getByName(dns)
                } else {
                            logError("Failed to resolve server address", mapOf(
                                "hostname" to address
                            ))
                    null
                }
            }
            
            ipAddress
        } catch (e: Exception) {
                    logError("Failed to resolve server address", mapOf(
                        "hostname" to address
                    ), e)
            // Failures are returned as null rather than thrown, so callers must treat null as a
            // failed resolution.
            null
        }
    }
