/*
 * Describes a single route as a destination, prefix length, optional gateway and optional metric,
 * and can check it and render it as CIDR text. The Parcel constructor and writeToParcel must read
 * and write the same field order, and VPNConfig nests this encoding inside its own.
 */
package com.pelvafen.client.platform.models

import android.os.Parcel
import android.os.Parcelable
import com.pelvafen.client.network.NetworkUtils.isValidIPAddress

/**
 * 路由信息
 */
data class RouteInfo(
    val destination: String,
    val prefixLength: Int,
    val gateway: String? = null,
    val metric: Int? = null
) : Parcelable {
    /**
     * Any exception thrown by the address check counts as invalid. Prefixes outside 0..32 are
     * rejected, and a null gateway passes.
     */
    fun isValid(): Boolean {
        return try {
            isValidIPAddress(destination) &&
                    prefixLength in 0..32 &&
                    kotlin.run {
                        gateway == null || isValidIPAddress(gateway)
                    }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 转换为 CIDR 格式
     */
    fun toCIDR(): String = "$destination/$prefixLength"

    constructor(parcel: Parcel) : this(
        destination = parcel.readString()!!,
        prefixLength = parcel.readInt(),
        gateway = parcel.readString(),
        // metric 前有一个是否存在的标记：0 表示为空
        metric = if (parcel.readInt() == 0) null else parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(destination)
        parcel.writeInt(prefixLength)
        parcel.writeString(gateway)
        // A presence flag comes before the metric so that null survives the round trip. For
        // example, metric 100 writes 1 and then 100, while null writes only 0.
        if (metric == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(metric)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RouteInfo> {
            override fun createFromParcel(parcel: Parcel) = RouteInfo(parcel)
            override fun newArray(size: Int) = arrayOfNulls<RouteInfo?>(size)
        }
    }
}
