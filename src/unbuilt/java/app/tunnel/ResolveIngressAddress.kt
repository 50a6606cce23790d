/*
 * Finds the ingress address for a hostname. It first uses the IP cached in the ConnectionContext
 * behind service.resolverHandle, then that context's resolveServerIp, then system DNS preferring
 * IPv4. Any exception, including a failed cast or unknown host, is logged as an error and gives
 * null.
 */
package app.tunnel

import routing.Logger2
import kotlinx.coroutines.CoroutineScope
import java.net.Inet4Address
import java.net.InetAddress

/**
 * 入口 IP 解析函数
 */
internal class ResolveIngressAddress(
    private val service: SdwanClient,
    private val hostname: String,
) {
    /**
     * 入口地址解析：优先使用已缓存的 IP，否则交由解析器解析。
     */
    suspend fun run(scope: CoroutineScope): InetAddress? = try {
        val networkContext = service.resolverHandle as ConnectionContext

        // The cache maps a hostname to IP text, which getByName then turns into an InetAddress
        // without a further lookup for a literal.
        val cached = networkContext.resolvedIps[hostname]
        if (cached != null) {
            InetAddress.getByName(cached)
        } else {
            val result = (service.resolverHandle as ConnectionContext).resolveServerIp(hostname)
            resolveFrom(result)
        }
    } catch (e: Exception) {
        fail(scope, e)
    }

    /**
     * 根据 resolveServerIp 的返回结果做兜底。
     */
    private fun resolveFrom(resolverResult: String?): InetAddress? {
        val ip = resolverResult
        if (ip != null) {
            return InetAddress.getByName(ip)
        }
        // resolveServerIp 返回 null（域名解析失败），走系统 DNS 兜底
        val resolved = InetAddress.getAllByName(hostname)
        // 优先 IPv4，否则取第一个地址
        return resolved.firstOrNull { it is Inet4Address }
            ?: resolved.firstOrNull()
    }

    /**
     * 解析失败：记录错误日志并返回 null。
     */
    private fun fail(scope: CoroutineScope, e: Exception): InetAddress? {
        Logger2.logError(
            scope, "Failed to resolve SR ingress",
            mapOf("hostname" to hostname, "error" to (e.message ?: "unknown")),
            e,
        )
        return null
    }
}
