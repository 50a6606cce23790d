/*
 * Describes one routing setup: the route mode, the custom CIDR routes and the DNS and MTU choices.
 * It can check that setup and turn the custom routes into RouteInfo entries.
 */
package com.pelvafen.client.infrastructure

import com.pelvafen.client.platform.models.RouteInfo
import com.pelvafen.client.platform.models.RoutingMode

/**
 * 路由配置数据类 - 内存版本
 */
data class RoutingConfiguration(
    val mode: RoutingMode = RoutingMode.ALL,
    val customRoutes: List<String> = emptyList(),
    val dnsMode: String = "server",
    val customDns1: String = "",
    val customDns2: String = "",
    val mtuMode: String = "server",
    val customMtu: Int = 0
) {
    /**
     * 验证路由配置的有效性
     */
    fun isValid(): Boolean {
        // ALL and IPFILTER are valid whatever the routes hold. CUSTOM needs at least one route,
        // and every route must be valid CIDR.
        return when (mode) {
            RoutingMode.ALL, RoutingMode.IPFILTER -> true
            RoutingMode.CUSTOM -> 
                customRoutes.isNotEmpty() && customRoutes.all { isValidCIDR(it) }
        }
    }

    /**
     * 简单的CIDR格式验证
     */
    private fun isValidCIDR(cidr: String): Boolean {
        return try {
            val parts = cidr.split("/")
            if (parts.size != 2) return false
            val ip = parts[0]
            val prefix = parts[1].toInt()
            
            // 验证IP格式
            val ipParts = ip.split(".")
            if (ipParts.size != 4) return false
            ipParts.all { it.toInt() in 0..255 } && prefix in 0..32
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 转换为路由信息列表，跳过无法解析的条目
     */
    fun toRouteInfoList(): List<RouteInfo> {
        // Only the slash split and the integer prefix are checked here, so "1.2.3/8" still gives a
        // RouteInfo. Entries without exactly one slash, or with a non-numeric prefix, are dropped.
        return customRoutes.mapNotNull { cidr ->
            try {
                val parts = cidr.split("/")
                if (parts.size == 2) {
                    RouteInfo(
                        destination = parts[0],
                        prefixLength = parts[1].toInt()
                    )
                } else null
            } catch (e: Exception) {
                null
            }
        }
    }
}
