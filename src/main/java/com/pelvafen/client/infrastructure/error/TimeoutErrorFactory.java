/*
 * Builds a TimeoutError for a timed-out operation and logs it as a warning. The operation name is
 * the constant "authentication", so the switch always picks AUTH_TOKEN_EXPIRED. When no expected
 * duration is passed, getDefaultTimeout supplies 14000 ms. getDefaultTimeout maps trimmed,
 * lower-cased operation names to millisecond defaults; for unrecognized names it logs at debug
 * level and returns 30000.
 */
package com.pelvafen.client.infrastructure.error;

import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt;

/**
 * 超时错误工厂
 *
 * 不同操作使用不同的错误代码与默认超时时间
 */
public final class TimeoutErrorFactory {

    /**
     * 创建超时错误（操作类型固定为 authentication）
     */
    public final VPNServiceError.TimeoutError createTimeoutError(
            long durationMs, Map additionalInfo, Long expectedDurationMs) {
        // Lower-cased with Locale.ROOT so the result does not depend on the device language, then
        // trimmed; with this constant input the result is always "authentication".
        String operation = StringsKt.trim((CharSequence) "authentication".toLowerCase(Locale.ROOT)).toString();

        // 1. 确定错误代码
        VPNErrorCode errorCode;
        // Several names share a code, such as connection, reconnection, heartbeat and
        // data_transfer, which all give NETWORK_TIMEOUT. Any name not listed also gets
        // NETWORK_TIMEOUT.
        switch (operation) {
            case "connection":
                errorCode = VPNErrorCode.NETWORK_TIMEOUT;
                break;
            case "reconnection":
                errorCode = VPNErrorCode.NETWORK_TIMEOUT;
                break;
            case "dns":
                errorCode = VPNErrorCode.NETWORK_DNS_FAILURE;
                break;
            case "auth":
                errorCode = VPNErrorCode.AUTH_TOKEN_EXPIRED;
                break;
            case "handshake":
                errorCode = VPNErrorCode.PROTOCOL_HANDSHAKE_FAILED;
                break;
            case "heartbeat":
                errorCode = VPNErrorCode.NETWORK_TIMEOUT;
                break;
            case "dns_resolution":
                errorCode = VPNErrorCode.NETWORK_DNS_FAILURE;
                break;
            case "tunnel_init":
                errorCode = VPNErrorCode.TUNNEL_INIT_FAILED;
                break;
            case "authentication":
                errorCode = VPNErrorCode.AUTH_TOKEN_EXPIRED;
                break;
            case "data_transfer":
                errorCode = VPNErrorCode.NETWORK_TIMEOUT;
                break;
            case "protocol_handshake":
                errorCode = VPNErrorCode.PROTOCOL_HANDSHAKE_FAILED;
                break;
            default:
                errorCode = VPNErrorCode.NETWORK_TIMEOUT;
                break;
        }

        // 未提供预期时间时使用默认超时时间
        long expected = expectedDurationMs != null ? expectedDurationMs.longValue() : getDefaultTimeout(operation);

        // 2. 构建详细的超时消息
        StringBuilder builder = new StringBuilder();
        // For example, durationMs 15000 with a null expectedDurationMs and an empty map gives
        // "Operation 'authentication' timed out after 15000ms (expected: 14000ms)".
        builder.append("Operation 'authentication' timed out after " + durationMs + "ms");

        // 添加预期时间
        if (expected > 0L) {
            // Only a positive expected value is shown; an explicit 0 or a negative value passed by
            // the caller leaves this part out.
            builder.append(" (expected: " + expected + "ms)");
        }

        // 添加额外信息（如果有）
        if (!additionalInfo.isEmpty()) {
            // additionalInfo must be non-null because isEmpty is called on it; its contents appear
            // in Map.toString form, such as "{retry=2}".
            builder.append(" - Additional info: " + additionalInfo);
        }
        String timeoutMessage = builder.toString();

        // 3. 记录超时事件
        Pair[] details = new Pair[5];
        // The logged map always has these five keys, and additional_info is included even when the
        // map is empty.
        details[0] = new Pair("operation", "authentication");
        details[1] = new Pair("duration_ms", Long.valueOf(durationMs));
        details[2] = new Pair("expected_duration_ms", Long.valueOf(expected));
        details[3] = new Pair("error_code", Integer.valueOf(errorCode.code));
        details[4] = new Pair("additional_info", additionalInfo);
        LoggingExtensionsKt.logWarn(this, "Timeout occurred", MapsKt.mapOf(details), null);

        // The error carries the resolved expected value, that is the caller's value or the
        // default, never the raw nullable argument.
        return new VPNServiceError.TimeoutError(timeoutMessage, "authentication", durationMs, expected, errorCode);
    }

    /**
     * 获取默认超时时间
     *
     * @param operation 操作类型
     * @return 默认超时时间（毫秒）
     */
    public final long getDefaultTimeout(String operation) {
        // Normalized the same way as in createTimeoutError, so " DNS " becomes "dns" and returns
        // 10000. A null operation throws NullPointerException at toLowerCase.
        String normalized = StringsKt.trim((CharSequence) operation.toLowerCase(Locale.ROOT)).toString();
        // Returned directly for data_transfer and also after logging for any name that is not
        // listed.
        long fallback = 30000L;
        switch (normalized) {
            case "connection":
                return 25000L;       // 25秒 - 连接建立
            case "reconnection":
                return 60000L;       // 60秒 - 重连操作
            case "dns":
                return 10000L;       // 10秒 - DNS解析
            case "auth":
                return 14000L;       // 14秒 - 身份验证
            case "handshake":
                return 20000L;       // 20秒 - 协议握手
            case "heartbeat":
                return 45000L;       // 45秒 - 心跳检测
            case "dns_resolution":
                return 10000L;       // 10秒 - DNS解析
            case "tunnel_init":
                return 15000L;       // 15秒 - 隧道初始化
            case "authentication":
                return 14000L;       // 14秒 - 身份验证
            case "data_transfer":
                return fallback;     // 30秒 - 数据传输
            case "protocol_handshake":
                return 20000L;       // 20秒 - 协议握手
            default:
                break;
        }
        // Only names that match no case reach this point. The log records the caller's raw,
        // unnormalized string; for example "upload" logs and then returns 30000.
        Pair[] details = new Pair[2];
        details[0] = new Pair("operation", operation);
        details[1] = new Pair("using_default_timeout", Long.valueOf(30000L));
        LoggingExtensionsKt.logDebug(this, "Unknown operation type for timeout", MapsKt.mapOf(details), null);
        return fallback;                 // 其他操作默认30秒
    }
}
