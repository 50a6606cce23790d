/*
 * Holds an interface name, a local address and an optional tunnel address, stamped with the
 * creation time in whole epoch seconds, and turns them into a snake_case keyed map for Flutter.
 */
package com.pelvafen.client.domain.interfaces

/**
 * Data class for interface information
 */
data class InterfaceInfo(
    val interfaceName: String?,
    val localIp: String?,
    val tunIp: String? = null,
    val timestamp: Long = System.currentTimeMillis() / 1000
) {
    
    /**
     * Null fields stay in the map as null values and are not dropped, so the map always has all
     * four keys.
     */
    fun toFlutterMap(): Map<String, Any?> {
        return mapOf(
            "interface_name" to interfaceName,
            "local_ip" to localIp,
            "tun_ip" to tunIp,
            "timestamp" to timestamp
        )
    }
    
    companion object {
        fun create(
            interfaceName: String?,
            localIp: String?,
            tunIp: String? = null
        ): InterfaceInfo {
            return InterfaceInfo(
                interfaceName = interfaceName,
                localIp = localIp,
                tunIp = tunIp
            )
        }
        
        /**
         * createDefault and empty build the same all-null value, and each call takes the current
         * second as its timestamp.
         */
        fun createDefault(): InterfaceInfo {
            return InterfaceInfo(
                interfaceName = null,
                localIp = null
            )
        }
        
        fun empty(): InterfaceInfo {
            return InterfaceInfo(
                interfaceName = null,
                localIp = null
            )
        }
    }
}
