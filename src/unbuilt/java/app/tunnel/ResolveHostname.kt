/*
 * Returns IPv4 and IPv6 literals unchanged and resolves any other name through
 * BlockingHostnameLookup with a 2 s limit. A timeout or any other exception is logged, and the
 * method returns null.
 */
package app.tunnel

import app.network.NetworkInfoHelper
import routing.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Resolve hostname to IP address; IP literals are returned unchanged
 */
internal class ResolveHostname(
    private val resolver: ConnectionContext,
    private val hostname: String,
) {
    suspend fun run(scope: CoroutineScope): String? = try {
        when {
            NetworkInfoHelper.isValidIpv4Address(hostname) -> hostname
            hasIpv6Literal(hostname) -> hostname
            else -> withTimeout(2000L) {
                BlockingHostnameLookup(hostname).run()
            }
        }
    } catch (e: Exception) {
        Logger2.logWarning(
            scope, "Failed to resolve hostname",
            mapOf("hostname" to hostname, "error" to (e.message ?: "unknown")),
            null,
        )
        null
    }

    /**
     * 检查原始值是否为 IPv6 字面量。
     *
     * 先检查是否包含 `:`，再用 [InetAddress.getByName] 校验是否为 IPv6 地址。
     */
    private fun hasIpv6Literal(address: String): Boolean =
        ':' in address && try {
            InetAddress.getByName(address) is Inet6Address
        } catch (_: Exception) {
            false
        }
}
