package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import routing.Logger2

/**
 * Network Info Helper
 * 
 * Helper class for gathering local network information including:
 * - Device IP address
 * - Network interface detection
 * - Subnet calculation
 * - VPN interface filtering
 * - Physical interface detection
 * 
 * Main API:
 * - getLocalSubnetInfo(context): Returns subnet address and prefix length
 * - getPhysicalInterfaceInfo(context): Returns interface name and device IP
 * 
 * Helpers:
 * - calculateNetworkAddress()
 * - getInterfaceFromLinkProperties()
 * - getInterfaceViaConnectivityManager()
 * - getInterfaceViaNetworkEnumeration()
 * - isVpnInterface()
 * - isValidIpv4Address()
 * 
 * All functions are pure utilities with no side effects beyond logging.
 */
object NetworkInfoHelper {
    
    /**
     * Calculate the local subnet information.
     * 
     * Uses the active network's LinkProperties to find the device's IPv4 address
     * and calculates the subnet information from its prefix length.
     * 
     * @param context Android context for accessing system services
     * @return Pair of (subnet_address, prefix_length) or null if no valid IPv4 found
     */
    fun getLocalSubnetInfo(context: Context): Pair<String, Int>? {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            
            if (activeNetwork == null) {
                Logger2.logInfo(this, "No active network found for subnet calculation")
                return null
            }
            
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            
            if (linkProperties == null) {
                Logger2.logInfo(this, "No link properties found for subnet calculation")
                return null
            }
            
            for (linkAddress in linkProperties.linkAddresses) {
                val address = linkAddress.address
                if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                    val prefixLength = linkAddress.prefixLength
                    
                    val networkAddress = calculateNetworkAddress(address, prefixLength)
                    val deviceIpAddress = address.hostAddress
                    val subnetCidr = "$networkAddress/$prefixLength"
                    
                    Logger2.logInfo(this, "Calculated local subnet", mapOf(
                        "device_ip" to deviceIpAddress,
                        "prefix_length" to prefixLength,
                        "network_address" to networkAddress,
                        "subnet_cidr" to subnetCidr
                    ))
                    
                    return Pair(networkAddress, prefixLength)
                }
            }
            
            Logger2.logInfo(this, "No valid IPv4 address found for subnet calculation")
            null
            
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to get local subnet info", e)
            null
        }
    }
    
    /**
     * Calculate the network address from IP address and prefix length.
     */
    fun calculateNetworkAddress(address: Inet4Address, prefixLength: Int): String {
        return try {
            val ipBytes = address.address
            var ipInt = 0
            for (b in ipBytes) {
                ipInt = (ipInt shl 8) or (b.toInt() and 0xFF)
            }
            
            val maskInt = if (prefixLength == 0) 0 else (-1 shl (32 - prefixLength))
            
            val networkInt = ipInt and maskInt
            
            val networkAddress = String.format("%d.%d.%d.%d",
                (networkInt ushr 24) and 0xFF,
                (networkInt ushr 16) and 0xFF,
                (networkInt ushr 8) and 0xFF,
                networkInt and 0xFF
            )
            
            Logger2.logInfo(this, "Network address calculation", mapOf(
                "ip_address" to address.hostAddress,
                "prefix_length" to prefixLength,
                "network_address" to networkAddress,
                "ip_int" to ipInt.toString(16),
                "mask_int" to maskInt.toString(16),
                "network_int" to networkInt.toString(16)
            ))
            
            networkAddress
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to calculate network address", e)
            address.hostAddress
        }
    }
    
    /**
     * Get physical interface information including interface name and device IP.
     * Uses ConnectivityManager as primary method, with NetworkInterface enumeration
     * as fallback.
     */
    fun getPhysicalInterfaceInfo(context: Context): Pair<String, String> {
        return try {
            val connectivityResult = getInterfaceViaConnectivityManager(context)
            val (connectivityInterface, connectivityIp) = connectivityResult
            
            if (connectivityInterface != "unknown" && connectivityIp != "unknown") {
                Logger2.logInfo(this, "Found interface via ConnectivityManager", mapOf(
                    "interface_name" to connectivityInterface,
                    "ip_address" to connectivityIp,
                    "method" to "connectivity_manager"
                ))
                return connectivityResult
            }
            
            Logger2.logInfo(this, "ConnectivityManager failed, trying NetworkInterface enumeration")
            val enumerationResult = getInterfaceViaNetworkEnumeration()
            val (enumerationInterface, enumerationIp) = enumerationResult
            
            if (enumerationInterface != "unknown" && enumerationIp != "unknown") {
                Logger2.logInfo(this, "Found interface via NetworkInterface", mapOf(
                    "interface_name" to enumerationInterface,
                    "ip_address" to enumerationIp,
                    "method" to "network_interface"
                ))
                return enumerationResult
            }
            
            Logger2.logWarning(this, "No physical interface found using any method, using defaults", null)
            Pair("unknown", "unknown")
            
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to get physical interface info", e)
            Pair("unknown", "unknown")
        }
    }
    
    /**
     * Get interface information using ConnectivityManager (Android official API).
     * This is the primary method.
     */
    fun getInterfaceViaConnectivityManager(context: Context): Pair<String, String> {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            
            if (activeNetwork == null) {
                Logger2.logInfo(this, "No active network found")
                return Pair("unknown", "unknown")
            }
            
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            val isVpnActive = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            
            if (isVpnActive) {
                Logger2.logInfo(this, "Active network is VPN, trying to get underlying physical network")
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        // Get all networks to find physical networks
                        // Note: allNetworks is non-null but could be empty array
                        val allNetworks = connectivityManager.allNetworks
                        for (network in allNetworks) {
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                            if (networkCapabilities == null) continue
                            val isPhysicalNetwork = !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            
                            if (isPhysicalNetwork) {
                                val linkProperties = connectivityManager.getLinkProperties(network)
                                val interfaceName = linkProperties?.interfaceName
                                if (linkProperties != null && interfaceName != null && interfaceName.isNotEmpty() && !isVpnInterface(interfaceName)) {
                                    val result = getInterfaceFromLinkProperties(linkProperties, networkCapabilities, interfaceName)
                                    val (iface, ip) = result
                                    if (iface != "unknown") {
                                        Logger2.logInfo(this, "Found underlying physical network", mapOf(
                                            "interface_name" to iface,
                                            "ip_address" to ip,
                                            "method" to "underlying_network"
                                        ))
                                        return result
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        val errorMessage = e.message ?: "unknown"
                        Logger2.logWarning(this, "Failed to get underlying network info", mapOf(
                            "error" to errorMessage
                        ), null)
                    }
                }
                
                Logger2.logInfo(this, "Could not find underlying physical network, falling back to NetworkInterface enumeration")
                return Pair("unknown", "unknown")
            }
            
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            val interfaceName = linkProperties?.interfaceName
            
            if (linkProperties == null || interfaceName == null || interfaceName.isEmpty()) {
                Logger2.logInfo(this, "No interface name found in LinkProperties")
                return Pair("unknown", "unknown")
            }
            
            if (isVpnInterface(interfaceName)) {
                Logger2.logInfo(this, "Interface is VPN interface, skipping", mapOf(
                    "interface_name" to interfaceName
                ))
                return Pair("unknown", "unknown")
            }
            
            getInterfaceFromLinkProperties(linkProperties, capabilities, interfaceName)
            
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to get interface info via ConnectivityManager", e)
            Pair("unknown", "unknown")
        }
    }
    
    /**
     * Fallback method using NetworkInterface enumeration.
     * Used when ConnectivityManager fails.
     */
    fun getInterfaceViaNetworkEnumeration(): Pair<String, String> {
        return try {
            // Copied into a list so every pass below sees all interfaces
            val interfaces = NetworkInterface.getNetworkInterfaces().toList()
            
            val preferredPrefixes = listOf("wlan", "eth", "rmnet", "ccmni", "pdp_ip", "v4-", "r_rmnet", "en")
            
            for (prefix in preferredPrefixes) {
                for (networkInterface in interfaces) {
                    
                    if (networkInterface.isLoopback || !networkInterface.isUp) {
                        continue
                    }
                    
                    val interfaceName = networkInterface.name
                    
                    if (interfaceName.startsWith(prefix)) {
                        val addresses = networkInterface.inetAddresses
                        
                        while (addresses.hasMoreElements()) {
                            val address = addresses.nextElement()
                            
                            if (address is Inet4Address && 
                                !address.isLoopbackAddress && 
                                !address.isLinkLocalAddress) {
                                
                                val ipAddress = address.hostAddress
                                
                                Logger2.logInfo(this, "Found priority interface", mapOf(
                                    "interface_name" to interfaceName,
                                    "ip_address" to ipAddress,
                                    "priority" to prefix
                                ))
                                
                                return Pair(interfaceName, address.hostAddress)
                            }
                        }
                    }
                }
            }
            
            for (networkInterface in interfaces) {
                
                if (networkInterface.isLoopback || !networkInterface.isUp) {
                    continue
                }
                
                val interfaceName = networkInterface.name
                
                if (interfaceName.startsWith("tun") ||
                    interfaceName.startsWith("tap") ||
                    interfaceName.startsWith("lo") ||
                    interfaceName.startsWith("dummy") ||
                    interfaceName.startsWith("sit") ||
                    interfaceName.startsWith("ip6tnl")) {
                    continue
                }
                
                val addresses = networkInterface.inetAddresses
                
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    
                    if (address is Inet4Address && 
                        !address.isLoopbackAddress && 
                        !address.isLinkLocalAddress) {
                        
                        val ipAddress = address.hostAddress
                        
                        Logger2.logInfo(this, "Found fallback interface", mapOf(
                            "interface_name" to interfaceName,
                            "ip_address" to ipAddress
                        ))
                        
                        return Pair(interfaceName, address.hostAddress)
                    }
                }
            }
            
            Logger2.logInfo(this, "No valid interface found via NetworkInterface enumeration")
            Pair("unknown", "unknown")
            
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to get interface info via NetworkInterface", e)
            Pair("unknown", "unknown")
        }
    }
    
    /**
     * Check if an interface is a VPN interface.
     */
    fun isVpnInterface(interfaceName: String): Boolean {
        return interfaceName.startsWith("tun") ||
               interfaceName.startsWith("tap") ||
               interfaceName.startsWith("ppp") ||
               interfaceName.startsWith("vpn")
    }
    
    /**
     * Validate an IPv4 address string format.
     */
    fun isValidIpv4Address(address: String): Boolean {
        val parts = address.split(".")
        
        if (parts.size != 4) {
            return false
        }
        
        for (part in parts) {
            val num = part.toIntOrNull() ?: return false
            if (num < 0 || num >= 256) {
                return false
            }
            if (part != num.toString()) {
                return false
            }
        }
        
        return true
    }
    
    /**
     * Extract interface name and IPv4 address from LinkProperties.
     */
    fun getInterfaceFromLinkProperties(
        linkProperties: LinkProperties, 
        capabilities: NetworkCapabilities?, 
        interfaceName: String
    ): Pair<String, String> {
        val networkType = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Mobile"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
            else -> "Unknown"
        }
        
        for (linkAddress in linkProperties.linkAddresses) {
            val address = linkAddress.address
            
            if (address is Inet4Address && 
                !address.isLoopbackAddress && 
                !address.isLinkLocalAddress) {
                
                val ipAddress = address.hostAddress
                
                Logger2.logInfo(this, "Found interface via ConnectivityManager", mapOf(
                    "interface_name" to interfaceName,
                    "ip_address" to ipAddress,
                    "network_type" to networkType,
                    "prefix_length" to linkAddress.prefixLength
                ))
                
                return Pair(interfaceName, address.hostAddress)
            }
        }
        
        Logger2.logInfo(this, "No valid IPv4 address found in LinkProperties for interface", mapOf(
            "interface_name" to interfaceName,
            "network_type" to networkType
        ))
        return Pair("unknown", "unknown")
    }
}
