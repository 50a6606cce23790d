/*
 * Finds the device's IPv4 address on a non-VPN interface, computes the local IPv4 subnet, checks
 * IP address strings and resolves hostnames with a time limit. getPhysicalInterfaceInfo first asks
 * ConnectivityManager about the active network; if that network is a VPN, it looks at the other
 * networks instead (Android 9+ only). If that fails, it falls back to listing NetworkInterface
 * entries by name prefix. The interface and subnet lookups catch their own exceptions and report
 * failure as the pair ("unknown", "unknown") or as null, so callers must check for those values.
 * resolveAddress returns literal IPs at once and otherwise runs the lookup on the IO dispatcher
 * under DNS_TIMEOUT_MS, preferring IPv4. The object keeps no mutable state.
 */
package com.pelvafen.client.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Build
import com.pelvafen.client.connection.resolveHostnameOnThread
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Stateless singleton, so any thread can call its methods without setup or ordering.
 */
object NetworkUtils {

    // 获取本地接口信息
    // 使用ConnectivityManager获取物理接口（适配VPN环境）
    fun getPhysicalInterfaceInfo(context: Context): Pair<String, String> {

        try {
            // 尝试使用ConnectivityManager获取接口信息
           val connectivityInfo = getPhysicalInterfaceViaConnectivityManager(context)
            // A result counts as found only when both the name and the address are known; anything
            // else moves on to the enumeration fallback.
            if (connectivityInfo.first != "unknown" && connectivityInfo.second != "unknown") {
                logDebug(this,"Found interface via ConnectivityManager", mapOf(Pair("interface_name",connectivityInfo.first), Pair("ip_address", connectivityInfo.second), Pair("method", "connectivity_manager")))
                return connectivityInfo
            }

            // 如果ConnectivityManager失败，降级到NetworkInterface枚举
            logDebug(this,"ConnectivityManager failed, trying NetworkInterface enumeration")

            // Enumeration also covers the case where the active network is a VPN and no underlying
            // network was found, or the device runs below Android 9.
            val fallbackInfo = getPhysicalInterfaceViaNetworkInterface()
            if (fallbackInfo.first != "unknown" && fallbackInfo.second != "unknown") {
                logDebug(this,"Found interface via NetworkInterface", mapOf(Pair("interface_name",fallbackInfo.first), Pair("ip_address", fallbackInfo.second), Pair("method", "network_interface")))
                return fallbackInfo
            }

            // 都找不到，使用默认值
            logWarn(this,"No physical interface found using any method, using defaults")
            // Both strategies failed; callers get the same pair they would get from an exception.
            return  Pair("unknown", "unknown")

        } catch (e: Exception) {
            logError(this,"Failed to get physical interface info", e)
            return  Pair("unknown", "unknown")
        }
    }

    // 使用ConnectivityManager获取物理接口
    private fun getPhysicalInterfaceViaConnectivityManager(context: Context): Pair<String, String> {

        try {
            // Any failure here, including a failed cast, lands in the catch block and yields the
            // "unknown" pair.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // 获取当前活跃的网络
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                logDebug(this,"No active network found")
                return Pair("unknown", "unknown")
            }

            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            // The link properties of a VPN network describe the tunnel, so the other networks are
            // searched instead of reading the active one.
            if(networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                logDebug(this,"Active network is VPN, trying to get underlying physical network")

               val underlyingInfo = getUnderlyingNetworkInfo(connectivityManager)
                if (underlyingInfo.first != "unknown" && underlyingInfo.second != "unknown") {
                    return underlyingInfo
                }

                logDebug(this,"Could not find underlying physical network, falling back to NetworkInterface enumeration")
                // Returns "unknown" instead of using the tunnel's own address, which makes
                // getPhysicalInterfaceInfo fall through to NetworkInterface enumeration.
                return Pair("unknown", "unknown")
            }

            // 获取链路属性
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            val interfaceName = linkProperties?.interfaceName

            if (interfaceName.isNullOrEmpty()) {
                logDebug(this,"No interface name found in LinkProperties")
                return Pair("unknown", "unknown")
            }

            // 过滤VPN接口（这些接口名称一般以特定前缀开头）
            if (isVPNInterface(interfaceName)) {
                // The name check runs even when the capabilities do not report TRANSPORT_VPN, so a
                // network whose interface is named, for example, tun0 is still rejected.
                logDebug(this,"Interface is VPN interface, skipping", mapOf(Pair("interface_name", interfaceName)))
                return Pair("unknown", "unknown")
            }

            // 提取IP地址
            return extractInterfaceInfo(linkProperties, networkCapabilities, interfaceName)

        } catch (e: Exception) {
            logError(this,"Failed to get interface info via ConnectivityManager", e)
            return Pair("unknown", "unknown")
        }
    }

    // 获取底层物理网络信息（Android 9+）
    private fun getUnderlyingNetworkInfo(connectivityManager: ConnectivityManager): Pair<String, String> {

        try {
            // Takes the first non-VPN network, in allNetworks order, that has a usable IPv4
            // address; that order decides between Wi-Fi and cellular when both are up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 尝试获取所有网络
                val allNetworks = connectivityManager.allNetworks

                for (network in allNetworks) {
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        val linkProperties = connectivityManager.getLinkProperties(network)
                        val interfaceName = linkProperties?.interfaceName

                        if (!interfaceName.isNullOrEmpty() && !isVPNInterface(interfaceName)) {
                            val result = extractInterfaceInfo(linkProperties, capabilities, interfaceName)
                            // extractInterfaceInfo returns either both fields or neither, so
                            // checking the name is enough.
                            if (result.first != "unknown") {
                                logDebug(this,"Found underlying physical network", mapOf(Pair("interface_name",result.first), Pair("ip_address", result.second), Pair("method", "underlying_network")))
                                return result
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Logged as a warning and swallowed; the method then returns the "unknown" pair below.
            logWarn(this,"Failed to get underlying network info", mapOf(Pair("error", e.message ?: "unknown")))
        }

        // Also reached directly below Android 9, where no search is attempted.
        return Pair("unknown", "unknown")
    }

    // 提取接口信息
    private fun extractInterfaceInfo(linkProperties: LinkProperties, capabilities: NetworkCapabilities?, interfaceName: String): Pair<String, String> {

        // The network type only feeds the log entry and never changes the result. Wi-Fi is tested
        // before cellular, so a network with both transports is labelled Wi-Fi.
        val networkType = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Mobile"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
            else -> "Unknown"
        }

        // 查找IPv4地址
        for (linkAddress in linkProperties.linkAddresses) {
            val address = linkAddress.address
            if (address is Inet4Address) {
                if (!address.isLoopbackAddress && !address.isLinkLocalAddress) {
                    logDebug(this,"Found interface via ConnectivityManager", mapOf(Pair("interface_name",interfaceName), Pair("ip_address", address.hostAddress), Pair("network_type", networkType), Pair("prefix_length", linkAddress.prefixLength)))
                    return Pair(interfaceName, address.hostAddress)
                }
            }
        }

        logDebug(this,"No valid IPv4 address found in LinkProperties for interface", mapOf(Pair("interface_name",interfaceName), Pair("network_type", networkType)))
        return Pair("unknown", "unknown")
    }

    // 判断是否为VPN接口
    private fun isVPNInterface(interfaceName: String): Boolean {
        // Case-sensitive prefix match: "tun0" and "ppp0" are both treated as VPN, so PPP links are
        // excluded too.
        return interfaceName.startsWith("tun") ||
                interfaceName.startsWith("tap") ||
                interfaceName.startsWith("ppp") ||
                interfaceName.startsWith("vpn")
    }

    // 降级方法：NetworkInterface枚举
    private fun getPhysicalInterfaceViaNetworkInterface(): Pair<String, String> {

        try {
            // 枚举只能遍历一次，先转为列表以便多轮查找
            val interfaces = NetworkInterface.getNetworkInterfaces().toList()

            // 定义优先级顺序的接口前缀（按优先级排序）
            val priorityPrefixes = listOf(
                "wlan",  // WiFi接口
                "eth",   // 以太网接口
                "rmnet", // 移动数据接口
                "ccmni", // MTK设备移动数据
                "pdp_ip", // 移动数据接口
                "v4-",   // 移动数据网络接口
                "r_rmnet", // 移动数据接口
                "en"     // 通用以太网接口
            )

            // 第一轮：按优先级查找物理接口
            for (priorityPrefix in priorityPrefixes) {
                // The prefix loop is the outer one, so prefix priority beats interface order; with
                // rmnet0 listed before wlan0, wlan0 still wins because the "wlan" pass runs first.
                for (networkInterface in interfaces) {

                    // 跳过非激活或回环接口
                    if (networkInterface.isLoopback || !networkInterface.isUp) {
                        continue
                    }

                    val interfaceName = networkInterface.name

                    // 检查接口名称是否匹配当前优先级
                    if (!interfaceName.startsWith(priorityPrefix)) {
                        continue
                    }

                    // 直接查找IPv4地址
                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        // Interfaces with only IPv6 or link-local IPv4 addresses are passed over
                        // and the search continues with the next interface.
                        if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                            logDebug(this,"Found priority interface", mapOf(Pair("interface_name",interfaceName), Pair("ip_address", address.hostAddress), Pair("priority", priorityPrefix)))
                            return Pair(interfaceName, address.hostAddress)
                        }
                    }
                }
            }

            // 第二轮：兜底逻辑 - 查找任何可用的非VPN、非回环接口
            for (networkInterface in interfaces) {

                // The second pass accepts any up interface outside this exclusion list. The list
                // differs from isVPNInterface: it skips lo, dummy, sit and ip6tnl, but not ppp or
                // vpn names.
                if (networkInterface.isLoopback || !networkInterface.isUp) {
                    continue
                }

                val interfaceName = networkInterface.name

                // 跳过已知的VPN及虚拟接口（兜底时才跳过）
                if (interfaceName.startsWith("tun") ||
                    interfaceName.startsWith("tap") ||
                    interfaceName.startsWith("lo") ||
                    interfaceName.startsWith("dummy") ||
                    interfaceName.startsWith("sit") ||
                    interfaceName.startsWith("ip6tnl")) {
                    continue
                }

                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                        logDebug(this,"Found fallback interface", mapOf(Pair("interface_name",interfaceName), Pair("ip_address", address.hostAddress)))
                        return Pair(interfaceName, address.hostAddress)
                    }
                }
            }

            // 如果都找不到，返回unknown
            logDebug(this,"No valid interface found via NetworkInterface enumeration")
            return Pair("unknown", "unknown")

        } catch (e: Exception) {
            logError(this,"Failed to get interface info via NetworkInterface", e)
            return Pair("unknown", "unknown")
        }
    }


    // 获取本地子网信息
    fun getLocalSubnetInfo(context: Context): Pair<String, Int>? {

        // Reads the active network directly, without the VPN handling of getPhysicalInterfaceInfo,
        // so it returns the subnet of whatever network is active. Any failure gives null.
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // 获取当前活跃的网络
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                logDebug(this,"No active network found for subnet calculation")
                return null
            }

            // 获取链路属性
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            if (linkProperties == null) {
                logDebug(this,"No link properties found for subnet calculation")
                return null
            }

            // 查找IPv4地址和子网信息
            for (linkAddress in linkProperties.linkAddresses) {
                val address = linkAddress.address
                if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                    // The prefix length comes from the LinkAddress as is and is also returned to
                    // the caller unchanged.
                    val prefixLength = linkAddress.prefixLength

                    // 计算网络地址
                    val networkAddress = calculateNetworkAddress(address, prefixLength)

                    logDebug(this,"Calculated local subnet", mapOf(Pair("device_ip",address.hostAddress), Pair("prefix_length", prefixLength), Pair("network_address", networkAddress), Pair("subnet_cidr", "$networkAddress/$prefixLength")))

                    return Pair(networkAddress, prefixLength)
                }
            }

            logDebug(this,"No valid IPv4 address found for subnet calculation")
            return null

        } catch (e: Exception) {
            logError(this,"Failed to get local subnet info", e)
            return null
        }
    }

    // 计算网络地址
    private fun calculateNetworkAddress(address: Inet4Address, prefixLength: Int): String {
        // Packs the four bytes into an Int, clears the host bits with a mask, then formats the
        // result. Prefix 0 gets its own case because Kotlin's Int shl uses the shift count mod 32,
        // so -1 shl 32 would stay all ones instead of becoming 0.
        return try {
            // 获取IP地址的字节表示
            val addressBytes = address.address

            // 转换为32位整数
            var ipInt = 0
            for (i in 0..3) {
                // The "and 0xFF" removes sign extension from Kotlin's signed Byte, so the byte -64
                // becomes 192 rather than 0xFFFFFFC0.
                ipInt = (ipInt shl 8) or (addressBytes[i].toInt() and 0xFF)
            }

            // 计算子网掩码
            val subnetMask = if (prefixLength == 0) 0 else (-1 shl (32 - prefixLength))

            // 计算网络地址
            val networkInt = ipInt and subnetMask

            // 转换回IP地址字符串
            val networkAddressString = String.format("%d.%d.%d.%d",
                (networkInt ushr 24) and 0xFF,
                (networkInt ushr 16) and 0xFF,
                (networkInt ushr 8) and 0xFF,
                networkInt and 0xFF
            )

            logDebug(this,"Network address calculation", mapOf(Pair("ip_address",address.hostAddress), Pair("prefix_length", prefixLength), Pair("network_address", networkAddressString), Pair("ip_int", ipInt.toString(16)), Pair("mask_int", subnetMask.toString(16)), Pair("network_int", networkInt.toString(16))))

            return networkAddressString

        } catch (e: Exception) {
            // On failure the device's own address is returned in place of the network address,
            // still paired with the original prefix by the caller.
            logError(this,"Failed to calculate network address", e)
            // 返回主机地址
            return address.hostAddress
        }
    }

    // 验证IP地址格式
    fun isValidIPAddress(address: String): Boolean {
        // The IPv4 check is pure string work and runs first; only strings that fail it reach the
        // IPv6 check.
        return isValidIPv4(address) || isValidIPv6(address)
    }

    // 验证IPv4地址
    fun isValidIPv4(address: String): Boolean {
        val parts = address.split(".")
        if (parts.size != 4) return false

        return parts.all { part ->
            val num = part.toIntOrNull()
            num != null && num in 0..255 && part == num.toString()
        }
    }

    // 验证IPv6地址
    fun isValidIPv6(address: String): Boolean {
        return try {
            // The colon check keeps plain hostnames away from getByName, which would otherwise
            // start a DNS lookup for them. Any parse exception becomes false.
            address.contains(":") && InetAddress.getByName(address) is Inet6Address
        } catch (e: Exception) {
            false
        }
    }

    // 解析主机名到IP地址（带超时控制）
    suspend fun resolveAddress(hostname: String): Result<InetAddress> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher and reports failures as Result.failure rather than throwing.
        try {
            logInfo(this,"Resolving hostname", mapOf(Pair("hostname", hostname)))

            // 如果是IP地址，直接返回
            if (isValidIPAddress(hostname)) {
                val address = InetAddress.getByName(hostname)
                logInfo(this,"Hostname is already IP address",mapOf(Pair("hostname", hostname), Pair("ip_address", address.hostAddress)))
                return@withContext Result.success(address)
            }

            // 解析域名（带超时）
            val result = resolveAddressWithTimeout(hostname, DNS_TIMEOUT_MS)
            // The success and failure handlers only log; the Result is returned unchanged.
            result.onSuccess { address ->
                logInfo(this,"DNS resolution successful", mapOf(Pair("hostname", hostname), Pair("resolved_ip", address.hostAddress)))
            }
            result.onFailure { exception ->
                logError(this,"DNS resolution failed", mapOf(Pair("hostname", hostname), Pair("error", exception.message ?: "unknown")), exception)
            }

            return@withContext result
        } catch (e: Exception) {
            logError(this,"DNS resolution error", mapOf(Pair("hostname", hostname), Pair("error", e.message ?: "unknown")), e)
            return@withContext Result.failure(e)
        }
    }

    // Resolves on its own thread (resolveHostnameOnThread); the caller sets the timeout
    suspend fun resolveHostname(hostname: String): String = resolveHostnameOnThread(hostname)

    // 带超时的DNS解析
    private suspend fun resolveAddressWithTimeout(hostname: String, timeoutMs: Long): Result<InetAddress> {
        return try {
            // The lookup runs in its own scope outside withTimeout, so the timeout limits only the
            // wait; the blocking getAllByName keeps its IO thread until the resolver returns.
            val lookup = CoroutineScope(Dispatchers.IO).async { InetAddress.getAllByName(hostname) }
            withTimeout(timeoutMs) {
                val addresses = lookup.await()
                // 优先选择IPv4地址
                val ipv4Address = addresses.firstOrNull { it is Inet4Address }
                val selectedAddress = ipv4Address ?: addresses.firstOrNull()

                if (selectedAddress != null) {
                    Result.success(selectedAddress)
                } else {
                    Result.failure(UnknownHostException("No IPv4 address found for $hostname"))
                }
            }
        } catch (e: TimeoutCancellationException) {
            // A lookup that takes longer than timeoutMs is reported as SocketTimeoutException, so
            // callers see an IOException type rather than a coroutine cancellation.
            Result.failure(SocketTimeoutException("DNS resolution timeout for $hostname"))
        } catch (e: Exception) {
            // Other errors, such as UnknownHostException for a name that does not exist, pass
            // through unchanged.
            Result.failure(e)
        }
    }

    /**
     * Gets the network type name from network capabilities
     */
    fun getNetworkTypeName(networkType: Int): String {
        // Maps a NetworkCapabilities.TRANSPORT_* constant to a label; values not listed include
        // the raw number in the text. These labels differ from extractInterfaceInfo's, for example
        // "Cellular" here against "Mobile" there.
        return when (networkType) {
            NetworkCapabilities.TRANSPORT_WIFI -> "WiFi"
            NetworkCapabilities.TRANSPORT_CELLULAR -> "Cellular"
            NetworkCapabilities.TRANSPORT_ETHERNET -> "Ethernet"
            NetworkCapabilities.TRANSPORT_BLUETOOTH -> "Bluetooth"
            NetworkCapabilities.TRANSPORT_VPN -> "VPN"
            NetworkCapabilities.TRANSPORT_USB -> "USB"
            NetworkCapabilities.TRANSPORT_WIFI_AWARE -> "WiFi Aware"
            NetworkCapabilities.TRANSPORT_LOWPAN -> "LoWPAN"
            else -> "Unknown($networkType)"
        }
    }

    /**
     * The 5-second limit is applied only to hostname lookups in resolveAddress, not to literal
     * addresses.
     */
    private const val DNS_TIMEOUT_MS = 5000L
}
