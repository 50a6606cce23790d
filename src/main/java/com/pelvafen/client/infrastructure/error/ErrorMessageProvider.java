/*
 * Turns VPN error codes and VPNServiceError values into user-facing text in Chinese or English.
 * Two static tables built once in the static initializer hold the text for each code. Each
 * instance holds a Locale and uses the Chinese table only when the locale's language is "zh";
 * every other language gets English. describeError switches on the concrete error subtype and gets
 * the base text from getErrorMessage. In the same language it then adds retry counts or timeout
 * seconds, or it uses fixed sentences that are not in the tables.
 */
package com.pelvafen.client.infrastructure.error;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ErrorMessageProvider {
    public static final ConcurrentHashMap<String, ErrorMessageProvider> cache = new ConcurrentHashMap<>();

    /**
     * 英文错误消息
     */
    public static final Map<VPNErrorCode, String> englishMessages;

    /**
     * 中文错误消息
     */
    public static final Map<VPNErrorCode, String> chineseMessages;

    /**
     * Only the language part is ever read, so zh_CN, zh_TW and plain zh all select Chinese, and
     * region or script makes no difference.
     */
    public final Locale locale;

    static {
        // Built with Kotlin mapOf, which keeps the last pair if a key is repeated. Any
        // VPNErrorCode without an entry here falls through to the numeric fallback in
        // getErrorMessage.
        englishMessages = MapsKt.mapOf(
                // 通用错误
                new Pair<>(VPNErrorCode.UNKNOWN, "Unknown error occurred"),
                new Pair<>(VPNErrorCode.INTERNAL, "Internal system error"),
                new Pair<>(VPNErrorCode.INVALID_ARGUMENT, "Invalid parameter provided"),
                new Pair<>(VPNErrorCode.NOT_FOUND, "Requested resource not found"),
                new Pair<>(VPNErrorCode.RESOURCE_EXHAUSTED, "Resource limit reached"),
                new Pair<>(VPNErrorCode.PERMISSION_DENIED, "Permission denied"),
                new Pair<>(VPNErrorCode.UNAUTHENTICATED, "Authentication required"),
                new Pair<>(VPNErrorCode.UNAVAILABLE, "Service temporarily unavailable"),

                // 网络错误
                new Pair<>(VPNErrorCode.NETWORK_UNREACHABLE, "Network unreachable, please check your internet connection"),
                new Pair<>(VPNErrorCode.NETWORK_TIMEOUT, "Network operation timed out, please try again"),
                new Pair<>(VPNErrorCode.NETWORK_DNS_FAILURE, "DNS resolution failed, please check server address"),
                new Pair<>(VPNErrorCode.NETWORK_CONNECTION_RESET, "Network connection was reset"),
                new Pair<>(VPNErrorCode.NETWORK_CONNECTION_CLOSED, "Network connection was closed"),
                new Pair<>(VPNErrorCode.NETWORK_PROXY_ERROR, "Proxy server error"),
                new Pair<>(VPNErrorCode.NETWORK_TLS_ERROR, "TLS/SSL connection error"),

                // 认证错误
                new Pair<>(VPNErrorCode.AUTH_INVALID_CREDENTIALS, "Invalid username or password"),
                new Pair<>(VPNErrorCode.AUTH_EXPIRED_CREDENTIALS, "Your credentials have expired, please login again"),
                new Pair<>(VPNErrorCode.AUTH_RATE_LIMITED, "Too many authentication attempts, please wait and try again"),
                new Pair<>(VPNErrorCode.AUTH_ACCOUNT_LOCKED, "Account has been locked, please contact administrator"),
                new Pair<>(VPNErrorCode.AUTH_TOKEN_INVALID, "Invalid authentication token"),
                new Pair<>(VPNErrorCode.AUTH_TOKEN_EXPIRED, "Authentication token has expired, please login again"),
                new Pair<>(VPNErrorCode.AUTH_MISSING_CREDENTIALS, "Authentication credentials are missing"),

                // 隧道错误
                new Pair<>(VPNErrorCode.TUNNEL_INIT_FAILED, "Failed to initialize VPN tunnel"),
                new Pair<>(VPNErrorCode.TUNNEL_CLOSED_UNEXPECTED, "VPN tunnel closed unexpectedly"),
                new Pair<>(VPNErrorCode.TUNNEL_DEVICE_ERROR, "VPN device error occurred"),
                new Pair<>(VPNErrorCode.TUNNEL_ROUTE_ERROR, "VPN routing configuration error"),
                new Pair<>(VPNErrorCode.TUNNEL_ENCRYPTION_ERROR, "VPN encryption error"),

                // 配置错误
                new Pair<>(VPNErrorCode.CONFIG_INVALID, "Invalid VPN configuration"),
                new Pair<>(VPNErrorCode.CONFIG_MISSING, "VPN configuration is missing"),
                new Pair<>(VPNErrorCode.CONFIG_PERMISSION_DENIED, "Permission denied to access configuration"),

                // 平台错误
                new Pair<>(
                        VPNErrorCode.PLATFORM_PERMISSION_DENIED,
                        "VPN permission denied, please grant VPN access in system settings"),
                new Pair<>(VPNErrorCode.PLATFORM_UNSUPPORTED, "This platform is not supported"),
                new Pair<>(VPNErrorCode.PLATFORM_SYSTEM_ERROR, "System error occurred"),

                // 协议错误
                new Pair<>(VPNErrorCode.PROTOCOL_HANDSHAKE_FAILED, "VPN protocol handshake failed"),
                new Pair<>(VPNErrorCode.PROTOCOL_ENCRYPTION_ERROR, "Protocol encryption error"),
                new Pair<>(VPNErrorCode.PROTOCOL_DECRYPTION_ERROR, "Protocol decryption error"));

        // Covers exactly the same codes as the English table, group by group. Keep the two tables
        // in step: a code added to only one of them shows the numeric fallback text in the other
        // language.
        chineseMessages = MapsKt.mapOf(
                // 通用错误
                new Pair<>(VPNErrorCode.UNKNOWN, "发生未知错误"),
                new Pair<>(VPNErrorCode.INTERNAL, "系统内部错误"),
                new Pair<>(VPNErrorCode.INVALID_ARGUMENT, "提供的参数无效"),
                new Pair<>(VPNErrorCode.NOT_FOUND, "请求的资源未找到"),
                new Pair<>(VPNErrorCode.RESOURCE_EXHAUSTED, "资源已达上限"),
                new Pair<>(VPNErrorCode.PERMISSION_DENIED, "权限被拒绝"),
                new Pair<>(VPNErrorCode.UNAUTHENTICATED, "需要身份验证"),
                new Pair<>(VPNErrorCode.UNAVAILABLE, "服务暂时不可用"),

                // 网络错误
                new Pair<>(VPNErrorCode.NETWORK_UNREACHABLE, "网络不可达，请检查您的网络连接"),
                new Pair<>(VPNErrorCode.NETWORK_TIMEOUT, "网络操作超时，请重试"),
                new Pair<>(VPNErrorCode.NETWORK_DNS_FAILURE, "DNS解析失败，请检查服务器地址"),
                new Pair<>(VPNErrorCode.NETWORK_CONNECTION_RESET, "网络连接被重置"),
                new Pair<>(VPNErrorCode.NETWORK_CONNECTION_CLOSED, "网络连接已关闭"),
                new Pair<>(VPNErrorCode.NETWORK_PROXY_ERROR, "代理服务器错误"),
                new Pair<>(VPNErrorCode.NETWORK_TLS_ERROR, "TLS/SSL连接错误"),

                // 认证错误
                new Pair<>(VPNErrorCode.AUTH_INVALID_CREDENTIALS, "用户名或密码错误"),
                new Pair<>(VPNErrorCode.AUTH_EXPIRED_CREDENTIALS, "您的凭据已过期，请重新登录"),
                new Pair<>(VPNErrorCode.AUTH_RATE_LIMITED, "认证尝试次数过多，请稍后重试"),
                new Pair<>(VPNErrorCode.AUTH_ACCOUNT_LOCKED, "账户已被锁定，请联系管理员"),
                new Pair<>(VPNErrorCode.AUTH_TOKEN_INVALID, "无效的认证令牌"),
                new Pair<>(VPNErrorCode.AUTH_TOKEN_EXPIRED, "认证令牌已过期，请重新登录"),
                new Pair<>(VPNErrorCode.AUTH_MISSING_CREDENTIALS, "缺少认证凭据"),

                // 隧道错误
                new Pair<>(VPNErrorCode.TUNNEL_INIT_FAILED, "VPN隧道初始化失败"),
                new Pair<>(VPNErrorCode.TUNNEL_CLOSED_UNEXPECTED, "VPN隧道意外关闭"),
                new Pair<>(VPNErrorCode.TUNNEL_DEVICE_ERROR, "VPN设备错误"),
                new Pair<>(VPNErrorCode.TUNNEL_ROUTE_ERROR, "VPN路由配置错误"),
                new Pair<>(VPNErrorCode.TUNNEL_ENCRYPTION_ERROR, "VPN加密错误"),

                // 配置错误
                new Pair<>(VPNErrorCode.CONFIG_INVALID, "无效的VPN配置"),
                new Pair<>(VPNErrorCode.CONFIG_MISSING, "VPN配置缺失"),
                new Pair<>(VPNErrorCode.CONFIG_PERMISSION_DENIED, "访问配置的权限被拒绝"),

                // 平台错误
                new Pair<>(VPNErrorCode.PLATFORM_PERMISSION_DENIED, "VPN权限被拒绝，请在系统设置中授予VPN访问权限"),
                new Pair<>(VPNErrorCode.PLATFORM_UNSUPPORTED, "不支持此平台"),
                new Pair<>(VPNErrorCode.PLATFORM_SYSTEM_ERROR, "系统错误"),

                // 协议错误
                new Pair<>(VPNErrorCode.PROTOCOL_HANDSHAKE_FAILED, "VPN协议握手失败"),
                new Pair<>(VPNErrorCode.PROTOCOL_ENCRYPTION_ERROR, "协议加密错误"),
                new Pair<>(VPNErrorCode.PROTOCOL_DECRYPTION_ERROR, "协议解密错误"));
    }

    /**
     * The locale is not checked here; a null locale only fails later, when getLanguage is first
     * called.
     */
    public ErrorMessageProvider(Locale locale) {
        this.locale = locale;
    }

    /**
     * 获取错误代码对应的用户消息
     */
    public final String getErrorMessage(VPNErrorCode errorCode) {
        // Locale.SIMPLIFIED_CHINESE gives "zh" and selects the Chinese table; Locale.US gives
        // "en", and any other language such as "fr" also selects English.
        String language = locale.getLanguage();
        Map<VPNErrorCode, String> messages;
        if ("zh".equals(language)) {
            messages = chineseMessages;
        } else {
            messages = englishMessages;
        }
        String message = messages.get(errorCode);
        // A missing mapping is never returned as null. The numeric code is embedded instead, so
        // new VPNErrorCode values still produce readable text.
        if (message == null) {
            // 未配置的错误代码使用默认消息
            message = "zh".equals(locale.getLanguage())
                    ? "未知错误（错误代码：" + errorCode.code + "）"
                    : "Unknown error (error code: " + errorCode.code + ")";
        }
        return message;
    }

    /**
     * 将VPN服务错误转换为用户消息
     */
    public final String describeError(VPNServiceError error) {
        String message;
        if (error instanceof VPNServiceError.ConnectionFailed) {
            VPNServiceError.ConnectionFailed failed = (VPNServiceError.ConnectionFailed) error;
            message = getErrorMessage(failed.errorCode);
            int retryCount = failed.retryCount;
            // The suffix is added only for a positive count. For example, NETWORK_TIMEOUT with
            // retryCount 3 under an English locale gives "Network operation timed out, please try
            // again (retried 3 times)"; zero or a negative count adds nothing.
            if (retryCount > 0) {
                message = message + ("zh".equals(locale.getLanguage())
                        ? "（已重试" + retryCount + "次）"
                        : " (retried " + retryCount + " times)");
            }
        } else if (error instanceof VPNServiceError.AuthenticationFailed) {
            // Credential problems reuse the table text for AUTH_INVALID_CREDENTIALS. Other
            // authentication failures get a fixed server-side sentence, and the error's own code
            // is never looked at.
            if (((VPNServiceError.AuthenticationFailed) error).isCredentialIssue) {
                message = getErrorMessage(VPNErrorCode.AUTH_INVALID_CREDENTIALS);
            } else if ("zh".equals(locale.getLanguage())) {
                message = "服务器认证失败，请稍后重试";
            } else {
                message = "Server authentication failed, please try again later";
            }
        } else if (error instanceof VPNServiceError.NetworkUnavailable) {
            VPNServiceError.NetworkUnavailable unavailable = (VPNServiceError.NetworkUnavailable) error;
            // A temporary outage always gets the fixed reconnecting sentence whatever its code;
            // only a lasting outage is looked up in the tables by its errorCode.
            if (unavailable.isTemporary) {
                if ("zh".equals(locale.getLanguage())) {
                    message = "网络暂时不可用，正在尝试重新连接";
                } else {
                    message = "Network temporarily unavailable, attempting to reconnect";
                }
            } else {
                message = getErrorMessage(unavailable.errorCode);
            }
        } else if (error instanceof VPNServiceError.TimeoutError) {
            VPNServiceError.TimeoutError timeoutError = (VPNServiceError.TimeoutError) error;
            String baseMessage = getErrorMessage(timeoutError.errorCode);
            long timeoutDuration = timeoutError.timeoutDuration;
            // Uses long integer division, so the milliseconds are truncated to whole seconds.
            // AUTH_TOKEN_EXPIRED with 14000 gives "Authentication token has expired, please login
            // again (timeout: 14s)", 14999 still shows 14s, and 999 shows 0s.
            message = baseMessage + ("zh".equals(locale.getLanguage())
                    ? "（超时时间：" + timeoutDuration / 1000 + "秒）"
                    : " (timeout: " + timeoutDuration / 1000 + "s)");
        } else {
            // Every other subtype gets only the table text for its getErrorCode(), with no added
            // detail.
            message = getErrorMessage(error.getErrorCode());
        }
        return message;
    }
}
