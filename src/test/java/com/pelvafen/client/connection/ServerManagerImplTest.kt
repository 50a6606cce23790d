/*
 * Tests the ServerManagerImpl that ServerManagerFactory returns, against a ServerListServer and an
 * SdwanServer on loopback. The list test starts the manager, sets the URL and reads the published
 * servers as soon as the call returns; a second URL, set while the manager is stopped, is fetched
 * by hand to see the 404 failure. The ping test seeds the list with updateServerListSilently, then
 * pings all the servers and one server on its own.
 */
package com.pelvafen.client.connection

import android.app.Application
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.ServerManagerError
import com.pelvafen.client.connection.models.ServerStatus
import java.net.DatagramSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.SdwanServer
import standin.ServerListServer

/** The server list fetched over HTTP and the UDP ping, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerManagerImplTest {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The cast fails at construction if the factory returns some other type.
     */
    private val manager = ServerManagerFactory.INSTANCE.create(RuntimeEnvironment.getApplication(), scope) as ServerManagerImpl

    @After
    fun tearDown() {
        // stop runs even when the test has already stopped the manager.
        runBlocking { manager.stop() }
        scope.cancel()
    }

    @Test
    fun serverListIsFetchedAndPublishedAndA404IsAnUpdateFailure() = runBlocking {
        // Entry 1 has port 0 and an extra field the client does not know, and entry 3 has a blank
        // name; both are checked below.
        val body = """{"version":"7","data":[
            {"id":1,"isauto":true,"name":"East","name_en":"East","serverName":"127.0.0.1","serverPort":0,"extra":1},
            {"id":2,"isauto":false,"name":"West","name_en":"West","serverName":"127.0.0.1","serverPort":9001},
            {"id":3,"isauto":false,"name":" ","name_en":"Blank","serverName":"127.0.0.1","serverPort":9002}]}"""
        ServerListServer(body).use { http ->
            manager.start()
            // While the manager is started, setting the URL also fetches the list, so
            // servers.value is already filled when the call returns.
            manager.setServerListUrl(http.url(ServerListServer.PATH))
            val servers = manager.servers.value
            assertEquals(listOf("1", "2"), servers.map { it.id }) // an entry with a blank name is dropped
            assertEquals(8000, servers[0].serverPort) // a port of 0 or less becomes 8000

            manager.stop() // so setting the URL does not fetch it as well
            manager.setServerListUrl(http.url("/missing.json"))
            try {
                // Called directly, so the 404 comes out as UpdateFailed with the HTTP code in its
                // reason.
                manager.fetchAndUpdateServerList()
                fail("a 404 must fail the update")
            } catch (e: ServerManagerError.UpdateFailed) {
                assertTrue(e.reason, e.reason.contains("HTTP request failed with code: 404"))
            }
        }
    }

    @Test
    fun pingGivesLatencyForALiveServerAndMinusOneForADeadPort() = runBlocking {
        // Binds a UDP socket only to get a free port, then closes it at once, so nothing answers
        // on that port.
        val deadPort = DatagramSocket().use { it.localPort }
        SdwanServer(emptyMap()).use { sdwan ->
            val live = ServerInfo("live", "Live", "Live", "127.0.0.1", sdwan.port())
            val dead = ServerInfo("dead", "Dead", "Dead", "127.0.0.1", deadPort)
            // dead is listed before live, so the sort after pinging can be seen to move live to
            // the front.
            manager.updateServerListSilently(listOf(dead, live))

            // Each id maps to its latency, or to -1 when no reply came.
            val results = manager.pingAllServers()
            assertTrue(results.toString(), results.getValue("live") > 0)
            assertEquals(-1, results.getValue("dead"))
            // a measured server is Online and sorts first
            assertEquals(listOf("live" to ServerStatus.Online, "dead" to ServerStatus.Offline),
                manager.getServers().map { it.id to it.status })
            // Pinging the dead server on its own also gives -1.
            assertEquals(-1, manager.pingServer(dead))
        }
    }
}
