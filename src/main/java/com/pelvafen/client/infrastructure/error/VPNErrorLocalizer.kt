/*
 * Turns VPN error codes and VPNServiceError values into user-facing text in Chinese or English,
 * choosing the language from the Locale's language code. getInstance caches one localizer per
 * language, and every instance reads the same two message tables. getLocalizedMessage is the base
 * lookup. getLocalizedUserFriendlyMessage builds on it by adding retry counts or timeout seconds,
 * or by swapping in fixed sentences for some error variants. getRecoverySuggestion gives advice
 * text for a code, and getDefaultMessage supplies a generic line with the numeric code when a
 * table has no entry. Any language other than "zh" gets English text.
 */
package com.pelvafen.client.infrastructure.error

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * VPN错误本地化器
 * 负责将VPN错误转换为用户友好的本地化消息
 */
class VPNErrorLocalizer private constructor(
    private val locale: Locale
) {
    
    companion object {
        /**
         * Shared cache of localizers keyed only by language. A lookup with another country or
         * variant of a language already cached returns the first instance, which keeps the Locale
         * it was built with.
         */
        private val instances = ConcurrentHashMap<String, VPNErrorLocalizer>()
        
        /**
         * 获取指定语言的错误本地化器
         */
        fun getInstance(locale: Locale = Locale.getDefault()): VPNErrorLocalizer {
            // Only the language part of the Locale matters, so Locale("zh", "CN") and Locale("zh",
            // "TW") both give the key "zh".
            val key = locale.language
            // Kotlin's getOrPut on a ConcurrentMap stores through putIfAbsent. Under a race it may
            // build a spare localizer, but every caller gets back the one left in the map.
            return instances.getOrPut(key) {
                VPNErrorLocalizer(locale)
            }
        }
        
        // 错误消息映射表
        private val englishMessages = mapOf(
            VPNErrorCode.UNKNOWN to "Unknown error occurred",
            VPNErrorCode.INTERNAL to "Internal system error",
            VPNErrorCode.INVALID_ARGUMENT to "Invalid parameter provided",
            VPNErrorCode.NOT_FOUND to "Requested resource not found",
            VPNErrorCode.PERMISSION_DENIED to "Permission denied",
            VPNErrorCode.UNAUTHENTICATED to "Authentication required",
            VPNErrorCode.UNAVAILABLE to "Service temporarily unavailable",
            
            VPNErrorCode.NETWORK_UNREACHABLE to "Network unreachable, please check your internet connection",
            VPNErrorCode.NETWORK_TIMEOUT to "Network operation timed out, please try again",
            VPNErrorCode.NETWORK_DNS_FAILURE to "DNS resolution failed, please check server address",
            VPNErrorCode.NETWORK_CONNECTION_RESET to "Network connection was reset",
            VPNErrorCode.NETWORK_CONNECTION_CLOSED to "Network connection was closed",
            VPNErrorCode.NETWORK_PROXY_ERROR to "Proxy server error",
            VPNErrorCode.NETWORK_TLS_ERROR to "TLS/SSL connection error",
            
            VPNErrorCode.AUTH_INVALID_CREDENTIALS to "Invalid username or password",
            VPNErrorCode.AUTH_EXPIRED_CREDENTIALS to "Your credentials have expired, please login again",
            VPNErrorCode.AUTH_RATE_LIMITED to "Too many authentication attempts, please wait and try again",
            VPNErrorCode.AUTH_ACCOUNT_LOCKED to "Account has been locked, please contact administrator",
            VPNErrorCode.AUTH_TOKEN_INVALID to "Invalid authentication token",
            VPNErrorCode.AUTH_TOKEN_EXPIRED to "Authentication token has expired, please login again",
            VPNErrorCode.AUTH_MISSING_CREDENTIALS to "Authentication credentials are missing",
            
            VPNErrorCode.TUNNEL_INIT_FAILED to "Failed to initialize VPN tunnel",
            VPNErrorCode.TUNNEL_CLOSED_UNEXPECTED to "VPN tunnel closed unexpectedly",
            VPNErrorCode.TUNNEL_DEVICE_ERROR to "VPN device error occurred",
            VPNErrorCode.TUNNEL_ROUTE_ERROR to "VPN routing configuration error",
            VPNErrorCode.TUNNEL_ENCRYPTION_ERROR to "VPN encryption error",
            
            VPNErrorCode.CONFIG_INVALID to "Invalid VPN configuration",
            VPNErrorCode.CONFIG_MISSING to "VPN configuration is missing",
            VPNErrorCode.CONFIG_PERMISSION_DENIED to "Permission denied to access configuration",
            
            VPNErrorCode.PLATFORM_PERMISSION_DENIED to "VPN permission denied, please grant VPN access in system settings",
            VPNErrorCode.PLATFORM_UNSUPPORTED to "This platform is not supported",
            VPNErrorCode.PLATFORM_SYSTEM_ERROR to "System error occurred",
            
            VPNErrorCode.PROTOCOL_HANDSHAKE_FAILED to "VPN protocol handshake failed",
            VPNErrorCode.PROTOCOL_ENCRYPTION_ERROR to "Protocol encryption error",
            VPNErrorCode.PROTOCOL_DECRYPTION_ERROR to "Protocol decryption error"
        )
        
        /**
         * Has the same 35 codes as englishMessages, entry for entry. A code added to one table but
         * not the other shows the translated text in one language and the getDefaultMessage
         * fallback in the other.
         */
        private val chineseMessages = mapOf(
            VPNErrorCode.UNKNOWN to "发生未知错误",
            VPNErrorCode.INTERNAL to "系统内部错误",
            VPNErrorCode.INVALID_ARGUMENT to "提供的参数无效",
            VPNErrorCode.NOT_FOUND to "请求的资源未找到",
            VPNErrorCode.PERMISSION_DENIED to "权限被拒绝",
            VPNErrorCode.UNAUTHENTICATED to "需要身份验证",
            VPNErrorCode.UNAVAILABLE to "服务暂时不可用",
            
            VPNErrorCode.NETWORK_UNREACHABLE to "网络不可达，请检查您的网络连接",
            VPNErrorCode.NETWORK_TIMEOUT to "网络操作超时，请重试",
            VPNErrorCode.NETWORK_DNS_FAILURE to "DNS解析失败，请检查服务器地址",
            VPNErrorCode.NETWORK_CONNECTION_RESET to "网络连接被重置",
            VPNErrorCode.NETWORK_CONNECTION_CLOSED to "网络连接已关闭",
            VPNErrorCode.NETWORK_PROXY_ERROR to "代理服务器错误",
            VPNErrorCode.NETWORK_TLS_ERROR to "TLS/SSL连接错误",
            
            VPNErrorCode.AUTH_INVALID_CREDENTIALS to "用户名或密码错误",
            VPNErrorCode.AUTH_EXPIRED_CREDENTIALS to "您的凭据已过期，请重新登录",
            VPNErrorCode.AUTH_RATE_LIMITED to "认证尝试次数过多，请稍后重试",
            VPNErrorCode.AUTH_ACCOUNT_LOCKED to "账户已被锁定，请联系管理员",
            VPNErrorCode.AUTH_TOKEN_INVALID to "无效的认证令牌",
            VPNErrorCode.AUTH_TOKEN_EXPIRED to "认证令牌已过期，请重新登录",
            VPNErrorCode.AUTH_MISSING_CREDENTIALS to "缺少认证凭据",
            
            VPNErrorCode.TUNNEL_INIT_FAILED to "VPN隧道初始化失败",
            VPNErrorCode.TUNNEL_CLOSED_UNEXPECTED to "VPN隧道意外关闭",
            VPNErrorCode.TUNNEL_DEVICE_ERROR to "VPN设备错误",
            VPNErrorCode.TUNNEL_ROUTE_ERROR to "VPN路由配置错误",
            VPNErrorCode.TUNNEL_ENCRYPTION_ERROR to "VPN加密错误",
            
            VPNErrorCode.CONFIG_INVALID to "无效的VPN配置",
            VPNErrorCode.CONFIG_MISSING to "VPN配置缺失",
            VPNErrorCode.CONFIG_PERMISSION_DENIED to "访问配置的权限被拒绝",
            
            VPNErrorCode.PLATFORM_PERMISSION_DENIED to "VPN权限被拒绝，请在系统设置中授予VPN访问权限",
            VPNErrorCode.PLATFORM_UNSUPPORTED to "不支持此平台",
            VPNErrorCode.PLATFORM_SYSTEM_ERROR to "系统错误",
            
            VPNErrorCode.PROTOCOL_HANDSHAKE_FAILED to "VPN协议握手失败",
            VPNErrorCode.PROTOCOL_ENCRYPTION_ERROR to "协议加密错误",
            VPNErrorCode.PROTOCOL_DECRYPTION_ERROR to "协议解密错误"
        )
    }
    
    /**
     * 获取本地化的错误消息
     */
    fun getLocalizedMessage(code: VPNErrorCode): String {
        // Only "zh" selects the Chinese table. The "en" branch and the else branch are identical,
        // so a French locale, for example, gets English text. Either way, a code missing from the
        // chosen table falls through to getDefaultMessage.
        return when (locale.language) {
            "zh" -> chineseMessages[code] ?: getDefaultMessage(code)
            "en" -> englishMessages[code] ?: getDefaultMessage(code)
            else -> englishMessages[code] ?: getDefaultMessage(code)
        }
    }
    
    /**
     * 获取本地化的用户友好消息
     */
    fun getLocalizedUserFriendlyMessage(error: VPNServiceError): String {
        // Only four VPNServiceError variants get special wording. Every other variant is resolved
        // from its own errorCode in the else branch.
        return when (error) {
            is VPNServiceError.ConnectionFailed -> {
                // The base text always comes from the error's own code, so a retry note is only
                // ever appended to the normal table message.
                val baseMessage = getLocalizedMessage(error.errorCode)
                // A retry count of zero or below leaves the base message untouched. With
                // retryCount 3 in English the result is the base message followed by " (retried 3
                // times)".
                if (error.retryCount > 0) {
                    if (locale.language == "zh") {
                        "$baseMessage（已重试${error.retryCount}次）"
                    } else {
                        "$baseMessage (retried ${error.retryCount} times)"
                    }
                } else {
                    baseMessage
                }
            }
            
            is VPNServiceError.AuthenticationFailed -> {
                // When the failure is a credential issue, the text is always the
                // AUTH_INVALID_CREDENTIALS message, whatever errorCode the error carries.
                if (error.isCredentialIssue) {
                    getLocalizedMessage(VPNErrorCode.AUTH_INVALID_CREDENTIALS)
                } else {
                    // For failures that are not about credentials, a fixed sentence blaming the
                    // server is returned, and error.errorCode is not consulted.
                    if (locale.language == "zh") {
                        "服务器认证失败，请稍后重试"
                    } else {
                        "Server authentication failed, please try again later"
                    }
                }
            }
            
            is VPNServiceError.NetworkUnavailable -> {
                // A temporary outage gets a fixed "attempting to reconnect" sentence that ignores
                // the error code. Only a non-temporary outage is looked up by its code.
                if (error.isTemporary) {
                    if (locale.language == "zh") {
                        "网络暂时不可用，正在尝试重新连接"
                    } else {
                        "Network temporarily unavailable, attempting to reconnect"
                    }
                } else {
                    getLocalizedMessage(error.errorCode)
                }
            }
            
            is VPNServiceError.TimeoutError -> {
                val baseMessage = getLocalizedMessage(error.errorCode)
                // timeoutDuration is divided by 1000 and labelled as seconds, so it is treated as
                // milliseconds. For example, 30000 is shown as " (timeout: 30s)".
                val timeoutInfo = if (locale.language == "zh") {
                    "（超时时间：${error.timeoutDuration / 1000}秒）"
                } else {
                    " (timeout: ${error.timeoutDuration / 1000}s)"
                }
                // The suffix is joined straight onto the base text. The leading space in the
                // English suffix and the full-width parentheses in the Chinese one supply the
                // separation.
                baseMessage + timeoutInfo
            }
            
            else -> {
                // Covers every remaining VPNServiceError variant, with plain table lookup on its
                // errorCode and no extra detail.
                getLocalizedMessage(error.errorCode)
            }
        }
    }
    
    /**
     * 获取恢复建议的本地化消息
     */
    fun getRecoverySuggestion(code: VPNErrorCode): String {
        // Only six codes get specific advice. NETWORK_UNREACHABLE and NETWORK_TIMEOUT share one
        // sentence, and every other code, including unknown ones, gets the generic
        // retry-or-contact-support line.
        return when (code) {
            // Both network codes get the same check-your-connection advice.
            VPNErrorCode.NETWORK_UNREACHABLE, VPNErrorCode.NETWORK_TIMEOUT -> {
                if (locale.language == "zh") {
                    "请检查网络连接并重试"
                } else {
                    "Please check your network connection and try again"
                }
            }
            
            VPNErrorCode.AUTH_INVALID_CREDENTIALS -> {
                if (locale.language == "zh") {
                    "请验证您的用户名和密码"
                } else {
                    "Please verify your username and password"
                }
            }
            
            VPNErrorCode.AUTH_TOKEN_EXPIRED -> {
                if (locale.language == "zh") {
                    "请重新登录"
                } else {
                    "Please log in again"
                }
            }
            
            // For DNS failures, the advice points at DNS settings or a different server rather
            // than the local connection.
            VPNErrorCode.NETWORK_DNS_FAILURE -> {
                if (locale.language == "zh") {
                    "请检查DNS设置或尝试其他服务器"
                } else {
                    "Please check DNS settings or try a different server"
                }
            }
            
            VPNErrorCode.PLATFORM_PERMISSION_DENIED -> {
                if (locale.language == "zh") {
                    "请在系统设置中授予所需权限"
                } else {
                    "Please grant the required permissions in system settings"
                }
            }
            
            else -> {
                // Catch-all advice, so this method never needs the message tables or
                // getDefaultMessage.
                if (locale.language == "zh") {
                    "请重试或联系技术支持"
                } else {
                    "Please try again or contact support if the problem persists"
                }
            }
        }
    }
    
    /**
     * Reached only when the selected table has no entry for the code. It embeds code.code, so even
     * unmapped codes yield a message that identifies them.
     */
    private fun getDefaultMessage(code: VPNErrorCode): String {
        return if (locale.language == "zh") {
            "未知错误（错误代码：${code.code}）"
        } else {
            "Unknown error (error code: ${code.code})"
        }
    }
}
