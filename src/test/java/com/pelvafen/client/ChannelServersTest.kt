/*
 * Exercises the server list, ping, IP filter, keepalive, health and login calls through the method
 * channel of an app started by RunningApp, with the tun builder, tun descriptor and protect
 * shadows installed. Config files are written encrypted by encryptedConfigFile and passed by path.
 * The resulting state is then read back from the Koin-held ServerlistDnsConfigProvider or from the
 * running MobileVpnService. serversLoaded initializes the backend and points it at RunningApp's
 * server list URL.
 */
package com.pelvafen.client

import com.pelvafen.client.domain.interfaces.ServerlistDnsConfigProvider
import com.pelvafen.client.vpn.MobileVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Reply
import standin.RunningApp
import standin.ShadowProtectVpnService
import standin.ShadowTunBuilder
import standin.ShadowTunParcelFileDescriptor
import standin.encryptedConfigFile
import java.net.ServerSocket

/** The server-list, ping, filter, keepalive and query jobs of mobile_client/methods, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class, shadows = [ShadowTunBuilder::class, ShadowTunParcelFileDescriptor::class, ShadowProtectVpnService::class])
class ChannelServersTest {
    /**
     * Each test starts its own app, and tearDown closes it.
     */
    private val running = RunningApp()
    private val dart = running.dart

    @After
    fun tearDown() = running.close()

    /**
     * Returns the value's data entry without checking the reply kind, so a reply without a map
     * value fails at the cast.
     */
    private fun data(method: String, arguments: Any? = null) = (dart.call(method, arguments).value as Map<*, *>)["data"]

    private fun serversLoaded() {
        assertEquals(true, dart.call("initializeBackend").value)
        assertEquals("success", dart.call("setServerProviderUrl", mapOf("url" to running.serverListUrl())).kind)
    }

    private fun configFile(type: String, json: String): Map<String, String> =
        mapOf("domain" to "example.org", "version" to "v1", "file_path" to encryptedConfigFile(json, type).path)

    @Test
    fun serverProviderUrlLoadsTheListAndAnUnreachableOneLeavesLoginWithoutServers() {
        serversLoaded()
        assertEquals("Loopback", ((data("getServers") as List<*>).single() as Map<*, *>)["name"])

        // ServerSocket(0).use takes a free port and closes it again, so nothing listens at this
        // URL.
        val unreachable = dart.call("setServerProviderUrl", mapOf("url" to "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/serverlist.json"))
        assertEquals("success", unreachable.kind)
        // An unreachable URL still replies success, but replaces the loaded list with an empty
        // one.
        assertEquals(emptyList<Any>(), data("getServers"))
        val login = dart.call("login", mapOf("username" to "alice", "password" to "secret"))
        // With no servers, login fails with code 1201 in the ServerList category.
        assertEquals("1201", login.code)
        assertEquals("ServerList", (login.value as Map<*, *>)["error_category"])
    }

    @Test
    fun reloadServerListReadsTheEncryptedFile() {
        assertEquals(true, dart.call("initializeBackend").value)
        // The file carries both the list and a DNS block; its DNS servers are what the provider
        // returns below.
        val reply = dart.call("reloadServerList", configFile("serverlist", """{"serverlist":[${running.serverJson("FromFile")}],"dns":{"mode":"split","servers":["127.0.0.1"]}}"""))
        assertEquals("serverlist", (reply.value as Map<*, *>)["service_type"])
        assertEquals("FromFile", ((data("getServers") as List<*>).single() as Map<*, *>)["name"])
        assertEquals(listOf("127.0.0.1"), GlobalContext.get().get<ServerlistDnsConfigProvider>().getServerlistDnsServers())
    }

    @Test
    fun pingServersSendsPingResultsAndPingServerAnswersALatency() {
        serversLoaded()
        // pingServers replies at once with no value; the results arrive only as events.
        assertEquals(Reply("success", null), dart.call("pingServers"))
        assertTrue(dart.runUntil(5_000) { dart.event("ping_complete") != null })
        // Only ping_ events are compared, in the order they arrived.
        assertEquals(listOf("ping_start", "ping_results", "ping_complete"), dart.events.map { it["event"] }.filter { "$it".startsWith("ping_") })
        val servers = (dart.event("ping_results")?.get("data") as Map<*, *>)["servers"] as List<*>
        assertEquals("online", (servers.single() as Map<*, *>)["status"])
        // Server id 1 answers with a latency of 0 or more; an unknown id gives -1.
        assertTrue((dart.call("pingServer", mapOf("server_id" to "1")).value as Int) >= 0)
        assertEquals(-1, dart.call("pingServer", mapOf("server_id" to "9")).value)
    }

    @Test
    fun reloadIpFilterAppliesTheFileAndClearCacheDropsIt() {
        val provider = GlobalContext.get().get<ServerlistDnsConfigProvider>()
        val file = configFile("ipfilter", """{"inclusive":["10.1.0.0/16"],"exclusive":["10.1.2.0/24"]}""")
        assertEquals("reload", (dart.call("reloadIpFilter", file).value as Map<*, *>)["operation"])
        assertEquals(listOf("10.1.0.0/16") to listOf("10.1.2.0/24"), provider.getCurrentIpFilterRules())
        // clear_cache on the same file drops the rules instead of loading them.
        assertEquals("clear_cache", (dart.call("reloadIpFilter", file + ("clear_cache" to true)).value as Map<*, *>)["operation"])
        assertFalse(provider.hasIpFilterRules())
    }

    @Test
    fun reloadKeepaliveLoadsTheConfigAndClearKeepaliveDropsIt() {
        val file = configFile("keepalive", """{"oem_name":"oem","keepalive":{"endpoint":"http://127.0.0.1:9/api/keepalive","interval":60},
            "credentials":{"access_token":"t","app_id":"a","app_secret":"s","device_id":"d"}}""")
        // device_uuid is sent alongside the file fields.
        assertEquals("keepalive", (dart.call("reloadKeepalive", file + ("device_uuid" to "uuid-1")).value as Map<*, *>)["service_type"])
        // The loaded config lives on the running service's keepalive manager.
        val loader = MobileVpnService.instance!!.getKeepaliveManager()!!.configLoader
        assertEquals("example.org", loader.currentConfig?.domain)
        assertEquals("clear", (dart.call("clearKeepalive", mapOf("domain" to "example.org")).value as Map<*, *>)["operation"])
        // Clearing by domain leaves currentConfig empty.
        assertNull(loader.currentConfig)
    }

    @Test
    fun healthInterfaceInfoAndForceResetAnswerWhileDisconnected() {
        assertEquals(true, dart.call("initializeBackend").value)
        // Health answers while no tunnel is up and reports the VPN as disconnected.
        val health = dart.call("health").value as Map<*, *>
        assertEquals(true, health["success"])
        assertEquals("disconnected", (health["data"] as Map<*, *>)["vpn_status"])
        assertNotNull((data("getInterfaceInfo") as Map<*, *>)["timestamp"])
        // The reset returns true and leaves the status disconnected.
        assertEquals(true, dart.call("forceResetConnectionState", mapOf("reason" to "test")).value)
        assertEquals("disconnected", (data("getStatus") as Map<*, *>)["status"])
    }

    @Test
    fun loginWithAWrongPasswordGetsTheAuthenticationErrorAndAnUnknownMethodNotImplemented() {
        serversLoaded()
        val login = dart.call("login", mapOf("username" to "alice", "password" to "wrong"))
        // Code 2105 and the message follow the format describeAuthError builds, Invalid password
        // with the server's reason text ERR_PASS in parentheses.
        assertEquals("2105", login.code)
        val details = login.value as Map<*, *>
        assertEquals(2105, details["error_code"])
        assertEquals("Authentication failed, Invalid password (ERR_PASS)", details["error_message"])
        // An unknown method name gets the standard notImplemented reply.
        assertEquals("notImplemented", dart.call("noSuchMethod").kind)
    }
}
