/*
 * Describes a server entry that can be decoded from JSON through kotlinx.serialization, passed
 * between Android components as a Parcel, and exported as a Map. Only ping, status and lastCheck
 * are mutable, and updatePingResult overwrites all three together. The order of writes in
 * writeToParcel must match the order of reads in Creator field by field.
 */
package com.pelvafen.client.connection.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 服务器信息数据模型
 */
@Serializable
data class ServerInfo(
    val id: String,
    val name: String,
    @SerialName("name_en")
    val nameEn: String,
    @SerialName("server_name")
    val serverName: String,
    @SerialName("server_port")
    val serverPort: Int,
    @SerialName("isauto")
    val isAuto: Boolean = false,
    var ping: Int = 0,
    var status: ServerStatus = ServerStatus.Unknown,
    @SerialName("last_check")
    var lastCheck: Long = System.currentTimeMillis(),
    val ip: String? = null
) : Parcelable {
    
    /**
     * 获取显示名称（name 为空白时使用 nameEn）
     */
    fun getDisplayName(): String = if (name.isNotBlank()) name else nameEn
    
    /**
     * 验证服务器信息是否有效
     */
    fun isValid(): Boolean {
        // The check covers only the four text fields and the port. For example, a port of 0 or
        // 70000 fails, while ping, isAuto and ip are never checked.
        return id.isNotBlank() && 
               name.isNotBlank() && 
               nameEn.isNotBlank() &&
               serverName.isNotBlank() &&
               serverPort in 1..65535
    }
    
    /**
     * 转换为 Map 类型
     */
    fun toMap(): Map<String, Any> {
        // Keys mix the serial names (name_en, isauto) with camelCase (serverName, serverPort). The
        // status becomes its lowercased enum name, so Online becomes "online", and isdefault is
        // always false.
        return mutableMapOf<String, Any>(
            "id" to id,
            "name" to name,
            "name_en" to nameEn,
            "serverName" to serverName,
            "serverPort" to serverPort,
            "isauto" to isAuto,
            "ping" to ping,
            "status" to status.name.lowercase(),
            "isdefault" to false
        ).also { map ->
            ip?.let { map["ip"] = it }
        }
    }
    
    /**
     * 更新 ping 结果
     */
    fun updatePingResult(result: PingResult) {
        // A failed ping stores 0, the same value as the default.
        this.ping = if (result.isSuccess) result.latency else 0
        this.status = if (result.isSuccess) ServerStatus.Online else ServerStatus.Offline
        // The timestamp comes from the result, not from the current clock.
        this.lastCheck = result.timestamp
    }
    
    // Parcelable 实现
    override fun describeContents(): Int = 0
    
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(nameEn)
        dest.writeString(serverName)
        dest.writeInt(serverPort)
        // The Boolean is written as 1 or 0 and read back as a nonzero test.
        dest.writeInt(if (isAuto) 1 else 0)
        dest.writeInt(ping)
        // The enum name is restored with valueOf, which throws on an unknown name.
        dest.writeString(status.name)
        dest.writeLong(lastCheck)
        dest.writeString(ip)
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ServerInfo> = Creator()
    }
    
    class Creator : Parcelable.Creator<ServerInfo> {
        override fun createFromParcel(parcel: Parcel): ServerInfo {
            // The !! reads throw if any of the four text fields arrives as null.
            return ServerInfo(
                id = parcel.readString()!!,
                name = parcel.readString()!!,
                nameEn = parcel.readString()!!,
                serverName = parcel.readString()!!,
                serverPort = parcel.readInt(),
                isAuto = parcel.readInt() != 0,
                ping = parcel.readInt(),
                status = ServerStatus.valueOf(parcel.readString()!!),
                lastCheck = parcel.readLong(),
                ip = parcel.readString()
            )
        }
        
        override fun newArray(size: Int): Array<ServerInfo?> = arrayOfNulls(size)
    }
}
