/*
 * Models VPN permission as a sealed, Parcelable state: four fixed states are singleton objects,
 * and Error carries a message plus a retry flag. The helper members derive flags and names from
 * the current state by type checks, and toFlutterMap turns it into a plain map for Flutter.
 */
package com.pelvafen.client.vpn

import android.content.Intent
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * VPN权限状态
 */
sealed class VPNPermissionState : Parcelable {

    /**
     * 未知状态
     */
    @Parcelize
    data object Unknown : VPNPermissionState()

    /**
     * 已获得权限
     */
    @Parcelize
    data object Granted : VPNPermissionState()

    /**
     * 权限被拒绝
     */
    @Parcelize
    data object Denied : VPNPermissionState()

    /**
     * 正在请求权限
     */
    @Parcelize
    data object Requesting : VPNPermissionState()

    /**
     * 权限请求出错
     */
    @Parcelize
    data class Error(val message: String, val canRetry: Boolean = true) : VPNPermissionState()

    /**
     * 是否已获得权限
     */
    fun isGranted(): Boolean = this is Granted

    /**
     * 是否可以请求权限
     */
    val canRequestPermission: Boolean
        get() = when (this) {
            is Unknown, is Denied -> true
            is Error -> canRetry
            else -> false
        }

    /**
     * 是否正在进行权限相关操作
     */
    fun isInProgress(): Boolean = this is Requesting

    /**
     * 获取状态名称
     */
    fun getName(): String = when (this) {
        is Unknown -> "Unknown"
        is Granted -> "Granted"
        is Denied -> "Denied"
        is Requesting -> "Requesting"
        is Error -> "Error"
    }

    /**
     * 转换为Flutter可传递的Map
     */
    fun toFlutterMap(): Map<String, Any?> {
        // The timestamp is read at call time, so two calls on the same state give different maps.
        // State strings are lowercase, unlike getName(). Only Error adds message and can_retry.
        return when (this) {
            is Unknown -> mapOf(
                "state" to "unknown",
                "timestamp" to System.currentTimeMillis()
            )
            is Granted -> mapOf(
                "state" to "granted",
                "timestamp" to System.currentTimeMillis()
            )
            is Denied -> mapOf(
                "state" to "denied",
                "timestamp" to System.currentTimeMillis()
            )
            is Requesting -> mapOf(
                "state" to "requesting",
                "timestamp" to System.currentTimeMillis()
            )
            is Error -> mapOf(
                "state" to "error",
                "message" to message,
                "can_retry" to canRetry,
                "timestamp" to System.currentTimeMillis()
            )
        }
    }

    companion object {

        /**
         * 从Intent结果创建权限状态
         * @param intent VpnService.prepare()的返回值，null表示已授权
         */
        fun fromVpnServicePrepare(intent: Intent?): VPNPermissionState {
            // A non-null intent becomes Denied rather than Requesting, so canRequestPermission
            // then returns true. For example, prepare() returning an intent yields Denied, and
            // canRequestPermission is true.
            return if (intent == null) {
                Granted
            } else {
                Denied
            }
        }
    }
}
