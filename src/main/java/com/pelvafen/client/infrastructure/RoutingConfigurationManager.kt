/*
 * Keeps a single routing configuration in memory and converts it to and from the Flutter settings
 * map. updateFromFlutterSettings parses the map, using defaults for missing or mistyped keys, and
 * passes the result to updateRoutingConfiguration. That method validates it and swaps the stored
 * value under a lock, and getCurrentRoutingConfiguration and toFlutterSettingsMap read it back.
 * The stored value is replaced whole and never edited in place, and nothing is persisted, so each
 * new instance starts from the defaults.
 */
package com.pelvafen.client.infrastructure

import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.platform.models.RoutingMode

/**
 * 路由配置管理器 - 内存版本
 * 
 * 专门处理：
 * 1. 路由配置的内存存储
 * 2. 路由配置验证
 * 3. Flutter设置与内存存储同步
 */
class RoutingConfigurationManager {
    
    companion object {
        private const val ROUTE_SEPARATOR = ","
    }
    
    // 内存中的当前路由配置
    @Volatile
    private var currentConfiguration: RoutingConfiguration = RoutingConfiguration()
    
    /**
     * Guards each read and each swap of currentConfiguration. Because the configuration is an
     * immutable data class replaced whole, a reader sees either the old or the new value, never a
     * mix.
     */
    private val configurationLock = Any()
    
    /**
     * 获取当前路由配置（从内存）
     */
    fun getCurrentRoutingConfiguration(): RoutingConfiguration {
        // If reading or logging throws, a fresh default is returned: ALL mode, no routes, server
        // DNS and server MTU.
        return try {
            logDebug("Retrieving current routing configuration from memory")
            
            // Only the reference read is locked, and the stored instance itself is returned to the
            // caller.
            val config = synchronized(configurationLock) {
                currentConfiguration
            }
            
            logDebug("Retrieved routing configuration from memory", mapOf(
                "mode" to config.mode.toConfigValue(),
                "custom_routes_count" to config.customRoutes.size,
                "custom_routes" to config.customRoutes.toString()
            ))
            
            config
            
        } catch (e: Exception) {
            logError("Exception retrieving routing configuration, returning defaults", mapOf(
                "error" to (e.message ?: "unknown")
            ))
            
            RoutingConfiguration()
        }
    }
    
    
    /**
     * 将路由配置转换为Flutter格式的Map
     */
    fun toFlutterSettingsMap(): Map<String, Any> {
        // A customMtu of zero or below is reported as 1400, so a stored 0 gives 1400 and a stored
        // 1280 gives 1280, while the stored value is left unchanged.
        val config = getCurrentRoutingConfiguration()
        
        // 确保mtu有效值
        val mtu = if (config.customMtu > 0) config.customMtu else 1400
        
        return mapOf(
            "mode" to config.mode.toConfigValue(),
            "custom_routes" to config.customRoutes.joinToString(ROUTE_SEPARATOR),
            "dns_mode" to config.dnsMode,
            "custom_dns1" to config.customDns1,
            "custom_dns2" to config.customDns2,
            "mtu_mode" to config.mtuMode,
            "custom_mtu" to mtu
        )
    }
    
    /**
     * 从Flutter设置更新路由配置（更新到内存）
     */
    fun updateFromFlutterSettings(settings: Map<*, *>): Boolean {
        // Returns whatever updateRoutingConfiguration decides. A map that parses fine can still be
        // rejected by validation there.
        return try {
            logInfo("Updating routing configuration from Flutter settings", mapOf(
                "settings" to settings.toString()
            ))
            
            // 提取路由模式
            val routingModeStr = settings["mode"] as? String ?: "all"
            // The mode is matched without regard to case, so "IPFilter" gives IPFILTER, while
            // "split" or a missing key gives ALL.
            val routingMode = when (routingModeStr.lowercase()) {
                "ipfilter" -> RoutingMode.IPFILTER
                "custom" -> RoutingMode.CUSTOM
                else -> RoutingMode.ALL
            }
            
            // 提取自定义路由
            val customRoutesStr = settings["custom_routes"] as? String ?: ""
            val customRoutes = if (customRoutesStr.isBlank()) {
                emptyList()
            } else {
                customRoutesStr.split(ROUTE_SEPARATOR)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
            }
            
            // 提取其他设置
            val dnsMode = settings["dns_mode"] as? String ?: "server"
            val customDns1 = settings["custom_dns1"] as? String ?: ""
            val customDns2 = settings["custom_dns2"] as? String ?: ""
            val mtuMode = settings["mtu_mode"] as? String ?: "server"
            // Any Number is truncated, so 1400.7 gives 1400. A string such as "1400" fails the
            // cast and gives 0.
            val customMtu = (settings["custom_mtu"] as? Number)?.toInt() ?: 0
            
            // Nothing is validated here; a bad CUSTOM route list is caught only by
            // updateRoutingConfiguration.
            val routingConfig = RoutingConfiguration(
                mode = routingMode,
                customRoutes = customRoutes,
                dnsMode = dnsMode,
                customDns1 = customDns1,
                customDns2 = customDns2,
                mtuMode = mtuMode,
                customMtu = customMtu
            )
            
            // 更新到内存
            updateRoutingConfiguration(routingConfig)
            
        } catch (e: Exception) {
            logError("Exception updating routing configuration from Flutter", mapOf(
                "error" to (e.message ?: "unknown"),
                "settings" to settings.toString()
            ))
            // On an exception the stored configuration is left unchanged.
            false
        }
    }
    
    /**
     * 更新内存中的路由配置
     */
    fun updateRoutingConfiguration(configuration: RoutingConfiguration): Boolean {
        return try {
            logInfo("Updating routing configuration in memory", mapOf(
                "mode" to configuration.mode.toConfigValue(),
                "custom_routes_count" to configuration.customRoutes.size
            ))
            
            // 验证配置
            if (!configuration.isValid()) {
                logWarn("Invalid routing configuration rejected", mapOf(
                    "mode" to configuration.mode.toConfigValue(),
                    "routes" to configuration.customRoutes.toString()
                ))
                return false
            }
            
            // 更新内存中的配置
            synchronized(configurationLock) {
                // The swap is the only write to the stored configuration, and it happens only
                // after validation passes.
                currentConfiguration = configuration
            }
            
            logInfo("Routing configuration updated successfully in memory", mapOf(
                "mode" to configuration.mode.toConfigValue(),
                "custom_routes" to configuration.customRoutes.toString()
            ))
            
            true
            
        } catch (e: Exception) {
            logError("Exception updating routing configuration", mapOf(
                "error" to (e.message ?: "unknown")
            ))
            false
        }
    }
    
}
