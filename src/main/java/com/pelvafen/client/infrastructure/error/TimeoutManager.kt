/*
 * Turns a timed-out operation name into a TimeoutError. The name is lowercased and trimmed, then
 * looked up in two tables: one gives the error code, the other the expected duration. Short
 * aliases such as "dns", "handshake" and "auth" resolve the same way as their long forms in both
 * tables. An unknown name falls back to NETWORK_TIMEOUT and DEFAULT_TIMEOUT, with a debug log.
 * Adding a new operation means updating both when blocks.
 */
package com.pelvafen.client.infrastructure.error

import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logWarn

/**
 * 超时管理器
 * 统一管理超时判定标准
 */
class TimeoutManager {

    companion object {
        // 基础超时配置（毫秒）
        const val DEFAULT_TIMEOUT = 30000L          // 30秒（用于未知操作）
        const val CONNECTION_TIMEOUT = 25000L       // 25秒（连接建立）
        const val RECONNECTION_TIMEOUT = 60000L     // 60秒（重连）
        const val DNS_RESOLUTION_TIMEOUT = 10000L   // 10秒（DNS解析）
        const val TUNNEL_INIT_TIMEOUT = 15000L      // 15秒（隧道初始化）
        const val PROTOCOL_HANDSHAKE_TIMEOUT = 20000L // 20秒（协议握手）
        const val DATA_TRANSFER_TIMEOUT = 30000L    // 30秒（数据传输）
        const val HEARTBEAT_TIMEOUT = 45000L        // 45秒（心跳）
        const val AUTHENTICATION_TIMEOUT = 14000L   // 14秒（认证）

        // 操作类型常量
        const val OPERATION_CONNECTION = "connection"
        const val OPERATION_RECONNECTION = "reconnection"
        const val OPERATION_DNS_RESOLUTION = "dns_resolution"
        const val OPERATION_TUNNEL_INIT = "tunnel_init"
        const val OPERATION_PROTOCOL_HANDSHAKE = "protocol_handshake"
        const val OPERATION_DATA_TRANSFER = "data_transfer"
        const val OPERATION_HEARTBEAT = "heartbeat"
        const val OPERATION_AUTHENTICATION = "authentication"
        /**
         * Aliases accepted wherever the long form is, with the same code and duration.
         */
        const val OPERATION_HANDSHAKE = "handshake"
        const val OPERATION_DNS = "dns"
        const val OPERATION_AUTH = "auth"
    }

    /**
     * 根据操作类型获取超时错误码（操作类型需已标准化）
     */
    private fun mapOperationToErrorCode(operation: String): VPNErrorCode {
        // The input must already be normalized. Otherwise " DNS " would miss every branch and map
        // to NETWORK_TIMEOUT.
        return when (operation) {
            OPERATION_CONNECTION, OPERATION_RECONNECTION,
            OPERATION_HEARTBEAT -> VPNErrorCode.NETWORK_TIMEOUT

            OPERATION_DNS_RESOLUTION, OPERATION_DNS -> VPNErrorCode.NETWORK_DNS_FAILURE

            OPERATION_TUNNEL_INIT -> VPNErrorCode.TUNNEL_INIT_FAILED

            OPERATION_PROTOCOL_HANDSHAKE, OPERATION_HANDSHAKE -> VPNErrorCode.PROTOCOL_HANDSHAKE_FAILED

            // A timed-out authentication is reported as AUTH_TOKEN_EXPIRED, not as a network
            // timeout.
            OPERATION_AUTHENTICATION, OPERATION_AUTH -> VPNErrorCode.AUTH_TOKEN_EXPIRED

            OPERATION_DATA_TRANSFER -> VPNErrorCode.NETWORK_TIMEOUT

            else -> VPNErrorCode.NETWORK_TIMEOUT
        }
    }

    /**
     * 创建超时错误
     */
    fun createTimeoutError(
        operation: String,
        durationMs: Long,
        additionalInfo: Map<String, Any?> = emptyMap()
    ): VPNServiceError.TimeoutError {
        // String.lowercase() is locale-invariant. For example, " Heartbeat " becomes "heartbeat",
        // which maps to NETWORK_TIMEOUT with 45000 ms.
        val normalizedOperation = operation.lowercase().trim()
        val errorCode = mapOperationToErrorCode(normalizedOperation)
        // getTimeoutForOperation normalizes again, which has no effect on a string that is already
        // normalized.
        val expectedDuration = getTimeoutForOperation(normalizedOperation)

        val message = buildString {
            // The message keeps the caller's original text. For example, (" DNS ", 12000) gives
            // "Operation ' DNS ' timed out after 12000ms (expected: 10000ms)".
            append("Operation '$operation' timed out after ${durationMs}ms")
            if (expectedDuration > 0) {
                append(" (expected: ${expectedDuration}ms)")
            }
            if (additionalInfo.isNotEmpty()) {
                // The map is rendered with Map.toString, which looks like {key=value}.
                append(" - Additional info: $additionalInfo")
            }
        }

        logWarn("Timeout occurred", mapOf(
            "operation" to operation,
            "duration_ms" to durationMs,
            "expected_duration_ms" to expectedDuration,
            "error_code" to errorCode.code,
            "additional_info" to additionalInfo
        ))

        // The arguments are positional, so their order must match the TimeoutError constructor.
        // The stored operation is the original string, not the normalized one.
        return VPNServiceError.TimeoutError(
            message,
            operation,
            durationMs,
            expectedDuration,
            errorCode
        )
    }

    /**
     * 根据操作类型获取超时判定标准（毫秒）
     *
     * @param operation 操作类型（标准化为小写）
     * @return 超时时长（毫秒）
     */
    fun getTimeoutForOperation(operation: String): Long {
        // Normalizes on its own, so public callers may pass any case or padding.
        return when (operation.lowercase().trim()) {
            OPERATION_CONNECTION -> CONNECTION_TIMEOUT
            OPERATION_RECONNECTION -> RECONNECTION_TIMEOUT
            OPERATION_DNS_RESOLUTION, OPERATION_DNS -> DNS_RESOLUTION_TIMEOUT
            OPERATION_TUNNEL_INIT -> TUNNEL_INIT_TIMEOUT
            OPERATION_PROTOCOL_HANDSHAKE, OPERATION_HANDSHAKE -> PROTOCOL_HANDSHAKE_TIMEOUT
            OPERATION_DATA_TRANSFER -> DATA_TRANSFER_TIMEOUT
            OPERATION_HEARTBEAT -> HEARTBEAT_TIMEOUT
            OPERATION_AUTHENTICATION, OPERATION_AUTH -> AUTHENTICATION_TIMEOUT
            else -> {
                // Logged only at debug level; an unknown operation still gets a 30000 ms timeout.
                logDebug("Unknown operation type for timeout", mapOf(
                    "operation" to operation,
                    "using_default_timeout" to DEFAULT_TIMEOUT
                ))
                DEFAULT_TIMEOUT
            }
        }
    }
}
