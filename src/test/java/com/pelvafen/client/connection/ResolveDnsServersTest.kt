/*
 * Calls ConnectionManager.resolveDnsServers directly, passing the DNS string from OPEN_ACK and a
 * provider built for each case. The cases cover custom, disable, no mode and auto, with the
 * service type deciding the fallback.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.domain.interfaces.ServerlistDnsConfigProvider
import org.junit.Assert.assertEquals
import org.junit.Test

/** The DNS servers the tunnel gets: server-list mode first, then the OPEN_ACK DNS, then the fallback rule. */
class ResolveDnsServersTest {
    /**
     * Only the mode, the server list and the service type change between cases; the filter rules
     * are always empty.
     */
    private fun provider(mode: String?, servers: List<String> = emptyList(), serviceType: String? = null) =
        object : ServerlistDnsConfigProvider {
            override fun getServerlistDnsMode() = mode
            override fun getServerlistDnsServers() = servers
            override fun getCurrentServiceType() = serviceType
            override fun hasIpFilterRules() = false
            override fun getCurrentIpFilterRules() = Pair(emptyList<String>(), emptyList<String>())
        }

    private fun resolve(openAck: String?, provider: ServerlistDnsConfigProvider) =
        ConnectionManager.resolveDnsServers(openAck, provider)

    @Test
    fun modesAndFallbacks() {
        assertEquals(listOf("127.0.0.53"), resolve("127.0.0.1", provider("custom", listOf("127.0.0.53", "300.1.1.1", "dns"))))
        // When custom mode has no valid entry, the OPEN_ACK DNS is used instead.
        assertEquals(listOf("127.0.0.1"), resolve("127.0.0.1", provider("custom", listOf("300.1.1.1"))))
        // disable gives no servers, even when OPEN_ACK supplies one.
        assertEquals(emptyList<String>(), resolve("127.0.0.1", provider("disable")))
        assertEquals(listOf("127.0.0.1"), resolve("127.0.0.1", provider(null)))
        // no usable OPEN_ACK DNS: only a controller (or unknown) source gets the two defaults
        assertEquals(emptyList<String>(), resolve("0.0.0.0", provider("auto", serviceType = "serverlist")))
        assertEquals(2, resolve("0.0.0.0", provider("auto", serviceType = "controller")).size)
        // A null OPEN_ACK DNS together with unusable custom entries and a null service type also
        // gets the two defaults.
        assertEquals(2, resolve(null, provider("custom", listOf("bad"))).size)
    }
}
