/*
 * Sends each VPNServiceError to a handler for its type, which logs details and may schedule the
 * caller's retry callback. Every call to handleVPNError then posts a high-priority notification
 * with the error's user-friendly message. The notification always uses one fixed ID, so a newer
 * error replaces the previous notification. The notification channel is created in the
 * constructor, so it exists before any notification is posted. All retries are posted to one
 * main-looper Handler, and cancelPendingRetries clears them together.
 */
package com.pelvafen.client.infrastructure.error

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn

// Error notification
private const val ERROR_NOTIFICATION_ID = 2001
/**
 * The same ID is used for the channel created in createNotificationChannel and for the builder in
 * showErrorNotification, so the two must stay equal.
 */
private const val ERROR_CHANNEL_ID = "vpn_error_channel"

/**
 * VPN服务错误处理器
 * 负责处理所有VPN相关的错误并提供用户友好的提示
 */
class ErrorHandler(private val context: Context) {

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Retry callbacks always run on the main thread, whatever thread reported the error. Every
     * pending retry lives on this one Handler, which lets cancelPendingRetries drop them with a
     * single call.
     */
    private val retryHandler = Handler(Looper.getMainLooper())

    init {
        // Runs during construction, so the channel exists before the first showErrorNotification.
        createNotificationChannel()
    }

    /**
     * 处理VPN服务错误
     */
    fun handleVPNError(
        error: VPNServiceError,
        onRetryCallback: (() -> Unit)? = null,
        context: Map<String, Any?> = emptyMap()
    ) {
        // 记录错误
        logError("VPN Error occurred", mapOf(
            "error_type" to error.javaClass.simpleName,
            "error_message" to (error.message ?: "unknown"),
            "is_recoverable" to error.isRecoverable,
            "context" to context
        ))

        // 根据错误类型进行特定处理
        when (error) {
            is VPNServiceError.AuthenticationFailed -> {
                handleAuthenticationError(error, onRetryCallback)
            }
            is VPNServiceError.ConfigurationInvalid -> {
                handleConfigurationError(error)
            }
            is VPNServiceError.ConnectionFailed -> {
                handleConnectionError(error, onRetryCallback)
            }
            is VPNServiceError.InterfaceError -> {
                handleInterfaceError(error, onRetryCallback)
            }
            is VPNServiceError.NetworkUnavailable -> {
                handleNetworkError(error, onRetryCallback)
            }
            is VPNServiceError.PermissionDenied -> {
                handlePermissionError(error)
            }
            is VPNServiceError.ProtocolError -> {
                handleProtocolError(error, onRetryCallback)
            }
            is VPNServiceError.ReconnectionFailed -> {
                handleReconnectionError(error, onRetryCallback)
            }
            is VPNServiceError.ServerUnavailable -> {
                handleServerError(error, onRetryCallback)
            }
            is VPNServiceError.TimeoutError -> {
                handleTimeoutError(error, onRetryCallback)
            }
        }

        // 显示用户通知
        showErrorNotification(error)
    }

    /**
     * 处理认证错误
     */
    private fun handleAuthenticationError(error: VPNServiceError.AuthenticationFailed, onRetryCallback: (() -> Unit)?) {
        // A retry is scheduled only when the failure is not flagged as a credential issue and a
        // callback is present. For example, isCredentialIssue = true only logs, even when a
        // callback is given.
        if (!error.isCredentialIssue && onRetryCallback != null) {
            // 临时认证问题，可以重试
            scheduleRetry(error, onRetryCallback)
        } else {
            // 凭据问题或无重试回调，仅记录
            logWarn("Authentication failed due to credential issue", mapOf(
                "error_code" to (error.serverErrorCode ?: "unknown"),
                "vpn_error_code" to error.errorCode.code,
                "error_category" to error.errorCode.category
            ))
        }
    }

    /**
     * 处理配置错误
     */
    private fun handleConfigurationError(error: VPNServiceError.ConfigurationInvalid) {
        // Configuration errors never schedule a retry and are only logged, no matter what callback
        // is passed.
        logError("Invalid configuration", mapOf(
            "config_field" to (error.configField ?: "unknown"),
            "expected_format" to (error.expectedFormat ?: "unknown")
        ))
    }

    /**
     * 处理连接错误
     */
    private fun handleConnectionError(error: VPNServiceError.ConnectionFailed, onRetryCallback: (() -> Unit)?) {
        // A retry count of 3 or more falls through to the else branch, which only logs, so the
        // retries stop at the cap.
        if (error.retryCount < MAX_RETRY_ATTEMPTS && onRetryCallback != null) {
            // No override is passed, so the delay comes from the error's own retryDelay.
            scheduleRetry(error, onRetryCallback)
        } else {
            logError("Connection failed after maximum retries", mapOf(
                "server_address" to (error.serverAddress ?: "unknown"),
                "retry_count" to error.retryCount
            ))
        }
    }

    /**
     * 处理接口错误
     */
    private fun handleInterfaceError(error: VPNServiceError.InterfaceError, onRetryCallback: (() -> Unit)?) {
        logWarn("VPN interface error", mapOf(
            "interface_type" to error.interfaceType,
            "system_error" to (error.systemError ?: "unknown")
        ))

        // Unlike connection errors, interface errors retry every time a callback exists, with no
        // attempt cap.
        if (onRetryCallback != null) {
            scheduleRetry(error, onRetryCallback)
        }
    }

    /**
     * 处理网络错误
     */
    private fun handleNetworkError(error: VPNServiceError.NetworkUnavailable, onRetryCallback: (() -> Unit)?) {
        if (error.isTemporary && onRetryCallback != null) {
            // The network type is passed as extra context, so it shows up in the "Scheduling
            // retry" log entry.
            scheduleRetry(error, onRetryCallback, extraContext = mapOf("network_type" to (error.networkType ?: "unknown")))
        } else {
            logWarn("Network permanently unavailable", mapOf(
                "network_type" to (error.networkType ?: "unknown"),
                "is_temporary" to error.isTemporary
            ))
        }
    }

    /**
     * 处理权限错误
     */
    private fun handlePermissionError(error: VPNServiceError.PermissionDenied) {
        // The match is exact and case-sensitive, so "vpn_permission" or null goes to the generic
        // branch. None of these branches receives the retry callback.
        when (error.permissionType) {
            "VPN_PERMISSION" -> showVPNPermissionDialog()
            "BATTERY_OPTIMIZATION" -> showBatteryOptimizationDialog()
            else -> showGenericPermissionDialog(error.permissionType)
        }
    }

    /**
     * 处理协议错误
     */
    private fun handleProtocolError(error: VPNServiceError.ProtocolError, onRetryCallback: (() -> Unit)?) {
        logWarn("Protocol communication error", mapOf(
            "protocol_version" to (error.protocolVersion ?: "unknown"),
            "packet_type" to (error.packetType ?: "unknown")
        ))

        // No attempt cap applies here; each protocol error that comes with a callback schedules
        // another retry.
        if (onRetryCallback != null) {
            // 协议错误可能是临时的，可以重试
            scheduleRetry(error, onRetryCallback)
        }
    }

    /**
     * 处理重连错误
     */
    private fun handleReconnectionError(error: VPNServiceError.ReconnectionFailed, onRetryCallback: (() -> Unit)?) {
        // Same cap as connection errors: attemptCount 0 to 2 uses the error's retry delay, 3 or
        // more only logs.
        if (error.attemptCount < MAX_RETRY_ATTEMPTS && onRetryCallback != null) {
            scheduleRetry(error, onRetryCallback)
        } else {
            logError("Reconnection failed after maximum attempts", mapOf(
                "attempt_count" to error.attemptCount,
                "last_error" to (error.lastError ?: "unknown")
            ))
        }
    }

    /**
     * 处理服务器错误
     */
    private fun handleServerError(error: VPNServiceError.ServerUnavailable, onRetryCallback: (() -> Unit)?) {
        // With an alternative server and a callback, the delay is a fixed 1000 ms. Otherwise the
        // else branch uses error.retryDelay, and it becomes a no-op only when the callback is
        // null.
        if (error.alternativeAvailable && onRetryCallback != null) {
            // 有备用服务器，安排1秒延迟的可选延期回调
            scheduleRetry(error, onRetryCallback, 1000L)
        } else {
            scheduleRetry(error, onRetryCallback)
        }
    }

    /**
     * 处理超时错误
     */
    private fun handleTimeoutError(error: VPNServiceError.TimeoutError, onRetryCallback: (() -> Unit)?) {
        logWarn("Operation timeout", mapOf(
            "operation" to error.operation,
            "timeout_duration" to error.timeoutDuration
        ))

        // Timeouts retry whenever a callback exists, using the error's retryDelay.
        if (onRetryCallback != null) {
            scheduleRetry(error, onRetryCallback)
        }
    }

    /**
     * 安排可选的延期回调
     */
    private fun scheduleRetry(
        error: VPNServiceError,
        onRetryCallback: (() -> Unit)?,
        overrideDelayMs: Long? = null,
        extraContext: Map<String, Any?> = emptyMap()
    ) {
        // Every handler may pass a null callback here, so this guard is what turns those calls
        // into no-ops.
        if (onRetryCallback == null) return
        // An override wins over the error's value. For example, a ServerUnavailable error with an
        // alternative waits 1000 ms, whatever its retryDelay is.
        val delay = overrideDelayMs ?: error.retryDelay
        // Keys in extraContext are added after delay_ms and would replace it if they shared a key.
        logInfo("Scheduling retry", mapOf(
            "delay_ms" to delay
        ) + extraContext)

        // Each call posts its own runnable, so repeated errors can queue several retries that will
        // all fire.
        retryHandler.postDelayed({
            onRetryCallback.invoke()
        }, delay)
    }

    /**
     * 取消待处理的延期回调
     */
    fun cancelPendingRetries() {
        // A null token removes every runnable and message posted through this Handler instance,
        // which holds only this handler's retries.
        retryHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 记录VPN权限错误（恢复由 Flutter UI 驱动）
     */
    private fun showVPNPermissionDialog() {
        // The three permission helpers only write a log entry; they show no dialog.
        logInfo("VPN permission error detected — recovery driven by Flutter UI")
    }

    /**
     * 记录电池优化错误（恢复由 Flutter UI 驱动）
     */
    private fun showBatteryOptimizationDialog() {
        logInfo("Battery optimization error detected — recovery driven by Flutter UI")
    }

    /**
     * 记录通用权限错误（恢复由 Flutter UI 驱动）
     */
    private fun showGenericPermissionDialog(permissionType: String?) {
        logInfo("Permission error detected — recovery driven by Flutter UI", mapOf("permission_type" to permissionType))
    }

    /**
     * 显示错误通知
     */
    private fun showErrorNotification(error: VPNServiceError) {
        // The title and text are fixed. BigTextStyle shows the full message when the notification
        // is expanded, and auto-cancel dismisses it when tapped.
        val notification = NotificationCompat.Builder(context, ERROR_CHANNEL_ID)
            .setContentTitle("iWAN - 连接错误")
            .setContentText(error.getUserFriendlyMessage())
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(error.getUserFriendlyMessage())
            )
            .build()

        // Because the ID is fixed, each new error replaces the notification that is already
        // showing instead of adding another.
        notificationManager.notify(ERROR_NOTIFICATION_ID, notification)

        logInfo("Error notification displayed", mapOf(
            "error_type" to error.javaClass.simpleName,
            "user_message" to error.getUserFriendlyMessage()
        ))
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions the channel ID given to
        // the builder is ignored, and PRIORITY_HIGH takes effect instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "VPN Error"
            val descriptionText = "VPN connection error notifications"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(ERROR_CHANNEL_ID, name, importance).apply {
                description = descriptionText
                setShowBadge(true)
            }
            // Creating a channel whose ID already exists does not change its importance, so
            // building this class more than once does no harm.
            notificationManager.createNotificationChannel(channel)
            logInfo("Error notification channel created")
        }
    }

    companion object {
        /**
         * This cap is shared by the connection and reconnection handlers.
         */
        private const val MAX_RETRY_ATTEMPTS = 3
    }
}
