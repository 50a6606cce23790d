/*
 * Bundles the tunnel settings with the outer server endpoint and the IP filter rules. It offers a
 * plausibility check, a one-line debug summary and Parcel transport. The Parcel constructor and
 * writeToParcel must keep one fixed field order. Each route list is encoded as a count followed by
 * RouteInfo's own record per route, so both sides depend on RouteInfo keeping its format.
 */
package com.pelvafen.client.platform.models

import android.os.Parcel
import android.os.Parcelable
import com.pelvafen.client.network.NetworkUtils.isValidIPAddress

/**
 * VPN 配置模型
 */
data class VPNConfig(
    val localIP: String,
    val prefixLength: Int = 32,
    val mtu: Int = 1500,
    val routes: List<RouteInfo>,
    val dnsServers: List<String>,
    val excludedRoutes: List<RouteInfo>,
    val serverAddress: String,
    val serverPort: Int,
    val ipFilterInclusiveRules: List<String> = emptyList(),
    val ipFilterExclusiveRules: List<String> = emptyList(),
    val routingMode: RoutingMode = RoutingMode.ALL,
) : Parcelable {

    /**
     * 校验关键字段是否合理。
     */
    fun isValid(): Boolean {
        // Routes, excluded routes, filter rules and routingMode are not checked. Any exception
        // from the address check makes the result false instead of propagating.
        return try {
            isValidIPAddress(this@VPNConfig.localIP) &&
                    this@VPNConfig.serverAddress.isNotBlank() &&
                    // 外层服务端端口范围 1-65535
                    this@VPNConfig.serverPort in 1..65535 &&
                    // 前缀长度范围 1-32
                    this@VPNConfig.prefixLength in 1..32 &&
                    // MTU 范围 576-9000
                    this@VPNConfig.mtu in 576..9000 &&
                    kotlin.run {
                        // DNS 服务器验证（可为空列表）
                        if (this@VPNConfig.dnsServers.isEmpty()) true
                        else this@VPNConfig.dnsServers.all { isValidIPAddress(it) }
                    }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 生成用于调试的完整字符串表示
     */
    fun toDebugString(): String {
        val routesStr = if (routes.isEmpty()) {
            "default(0.0.0.0/0)"
        } else {
            routes.joinToString(", ") { it.toCIDR() }
        }
        val excludedStr = if (excludedRoutes.isEmpty()) {
            "none"
        } else {
            excludedRoutes.joinToString(", ") { it.toCIDR() }
        }
        // Filter rules appear only as counts, so three inclusive rules print
        // ipfilter_inclusive_count=3.
        val inclCount = ipFilterInclusiveRules.size
        val exclCount = ipFilterExclusiveRules.size
        return "VPNConfig(" +
                "localIP=$localIP/$prefixLength, " +
                "mtu=$mtu, " +
                "server=$serverAddress:$serverPort, " +
                "dns=[${dnsServers.joinToString(",")}], " +
                "routes=[$routesStr], " +
                "excluded=[$excludedStr], " +
                "ipfilter_inclusive_count=$inclCount, " +
                "ipfilter_exclusive_count=$exclCount" +
                ")"
    }

    /**
     * Reads must follow the exact order of writeToParcel. The !! on strings and lists throws if
     * the parcel holds a null there.
     */
    constructor(parcel: Parcel) : this(
        localIP = parcel.readString()!!,
        prefixLength = parcel.readInt(),
        mtu = parcel.readInt(),
        routes = ArrayList<RouteInfo>().apply {
            // The count written before the list decides how many RouteInfo records are consumed.
            // If it is wrong, every field after it is read shifted.
            val size = parcel.readInt()
            repeat(size) {
                add(RouteInfo.CREATOR.createFromParcel(parcel)!!)
            }
        },
        dnsServers = parcel.createStringArrayList()!!,
        excludedRoutes = ArrayList<RouteInfo>().apply {
            val size = parcel.readInt()
            repeat(size) {
                add(RouteInfo.CREATOR.createFromParcel(parcel)!!)
            }
        },
        serverAddress = parcel.readString()!!,
        serverPort = parcel.readInt(),
        ipFilterInclusiveRules = parcel.createStringArrayList()!!,
        ipFilterExclusiveRules = parcel.createStringArrayList()!!,
        routingMode = RoutingMode.valueOf(parcel.readString()!!),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(localIP)
        parcel.writeInt(prefixLength)
        parcel.writeInt(mtu)
        // The count is written first and then each route's own encoding, matching the loop in the
        // Parcel constructor.
        parcel.writeInt(routes.size)
        routes.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeStringList(dnsServers)
        parcel.writeInt(excludedRoutes.size)
        excludedRoutes.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(serverAddress)
        parcel.writeInt(serverPort)
        parcel.writeStringList(ipFilterInclusiveRules)
        parcel.writeStringList(ipFilterExclusiveRules)
        // The mode travels by its constant name and is restored with valueOf, which throws on a
        // name that RoutingMode does not have.
        parcel.writeString(routingMode.name)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VPNConfig> {
            override fun createFromParcel(parcel: Parcel) = VPNConfig(parcel)
            override fun newArray(size: Int) = arrayOfNulls<VPNConfig?>(size)
        }
    }
}
