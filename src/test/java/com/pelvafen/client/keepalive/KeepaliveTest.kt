/*
 * Tests keepalive from the encrypted config file to the controller and back. A KeepaliveController
 * plays the endpoint; it records the bodies it accepts and counts the requests it rejects. The
 * main test wires KeepaliveManager's providers and emitter before reloadConfig and
 * startIfConnected, then reads the emitted events from a queue. The other tests cover the
 * ControllerClient alone, the HMAC headers, loading a config that lacks a secret, and decryption
 * that is tied to the version.
 */
package com.pelvafen.client.keepalive

import com.pelvafen.client.infrastructure.config.ConfigFileDecryptor
import com.pelvafen.client.infrastructure.config.ConfigStorageManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.KeepaliveController
import standin.encryptedConfigFile
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KeepaliveTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built with the same token, app id and secret that keepaliveJson writes by default, so
     * requests made from that config are accepted.
     */
    private val controller = KeepaliveController("tok-1", "app-1", "secret-1")

    @After fun tearDown() = controller.close()

    /**
     * Encrypts the JSON for the given service type and version; decrypting with another version
     * gives null, as the last test shows.
     */
    private fun configFile(json: String, version: String = "v1", serviceType: String = "keepalive"): String =
        encryptedConfigFile(json, serviceType, version).path

    /**
     * The secret can be overridden to produce a config that lacks a credential.
     */
    private fun keepaliveJson(secret: String = "secret-1") = """{"oem_name":"oem","keepalive":{"endpoint":"${controller.endpoint()}","interval":1},
        "credentials":{"access_token":"tok-1","app_id":"app-1","app_secret":"$secret","device_id":"dev-9"}}"""

    @Test
    fun connectedRoundEmitsPostureUpdateAndRevokeThenClearStops() = runBlocking {
        controller.respondWith("""{"timestamp":"1","posture":{"version":"p7","updated":true},"device_binding":{"action":"revoke","reason":"lost"}}""")
        val events = LinkedBlockingQueue<Pair<String, Map<String, *>>>()
        val manager = KeepaliveManager(context)
        // All the hooks are set before reloadConfig; the server id ends up in the request body,
        // and events go to a queue the test can wait on.
        manager.serverIdProvider = ServerIdProvider { "srv-3" }
        manager.vpnConnectedProvider = VpnConnectedProvider { false }
        manager.eventEmitter = KeepaliveEventEmitter { name, payload -> events.put(name to payload) }

        manager.reloadConfig(configFile(keepaliveJson()), "example.org", "keepalive", "v1", "uuid-1")
        manager.startIfConnected()

        // poll waits up to 10 s, and a timeout returns null, which fails the comparison; the
        // posture event must come before the revoke.
        assertEquals("posture_config_updated" to mapOf("version" to "p7", "source" to "keepalive"), events.poll(10, TimeUnit.SECONDS))
        assertEquals("device_binding_revoke" to mapOf("action" to "revoke", "reason" to "lost"), events.poll(10, TimeUnit.SECONDS))
        // The first accepted body combines the domain, oem_name and device_id from the config with
        // srv-3 from serverIdProvider.
        assertEquals("""{"domain":"example.org","type":"android","oem_name":"oem","device_id":"dev-9","server_id":"srv-3"}""",
            controller.acceptedBodies[0])

        manager.clearConfig()
        // After clearConfig, no new body may arrive during a 1500 ms wait, so the rounds have
        // stopped.
        assertNull(manager.configLoader.currentConfig)
        val sent = controller.acceptedBodies.size
        Thread.sleep(1500)
        assertEquals(sent, controller.acceptedBodies.size)
    }

    @Test
    fun wrongSecretIsRejectedWithUnauthorizedAndNotRetried() {
        // The secret differs from the controller's, so the signed request is refused with 401.
        val creds = AuthCredentials(31, "tok-1", "", "app-1", "not-the-secret", "dev-9")
        try {
            ControllerClient().sendKeepalive(controller.endpoint(), creds, KeepaliveRequest(domain = "example.org"))
            fail("expected UnauthorizedError")
        } catch (e: UnauthorizedError) {
            assertEquals("unauthorized: status code 401", e.message)
        }
        // There is exactly one rejection, so the client does not retry after a 401.
        assertEquals(1, controller.rejected.get())
    }

    @Test
    fun signatureMatchesTheKnownVector() {
        val body = """{"domain":"d","type":"android","oem_name":"","device_id":"dev1","server_id":""}""".toByteArray()
        // The fixed timestamp and nonce make the headers deterministic, so one expected
        // X-Auth-Sign pins the signing, including how the padded method and the unsorted query are
        // handled.
        val headers = HmacAuthKt.buildHMACAuthHeadersWithNonce(" post", "http://127.0.0.1:8080/api/keepalive?b=2&a=1&a=3",
            body, "app", "s3cr3t", 1700000000L, "00112233445566778899aabbccddeeff")
        assertEquals("013cb6f23ca439cdeffe2f3669bc7e17ea66ad94bc3437278f57930d37959c1c", headers["X-Auth-Sign"])
    }

    @Test
    fun missingCredentialDisablesEndpoint() {
        // An empty app_secret leaves the endpoint empty, which turns keepalive off, while the
        // domain is still filled in.
        val loaded = KeepaliveConfigLoader(context).loadConfig(configFile(keepaliveJson(secret = "")), "example.org", "keepalive", "v1", "")
        assertEquals("", loaded.keepalive.endpoint)
        assertEquals("example.org", loaded.domain)
    }

    @Test
    fun fileEncryptedForOneVersionFailsForAnotherAndBadFilesFailValidation() {
        val path = configFile("""{"servers":[]}""", version = "v1", serviceType = "serverlist")
        val decryptor = ConfigFileDecryptor(context)
        assertEquals("""{"servers":[]}""", decryptor.decryptConfigFileFromPath(path, "example.org", "serverlist", "v1"))
        // The same file decrypted for v2 gives null rather than throwing.
        assertNull(decryptor.decryptConfigFileFromPath(path, "example.org", "serverlist", "v2"))

        val storage = ConfigStorageManager(context)
        assertTrue(storage.validateConfigFile(path))
        // Both an empty file and a path that does not exist fail validation.
        assertFalse(storage.validateConfigFile(File.createTempFile("empty", ".cfg").apply { deleteOnExit() }.path))
        assertFalse(storage.validateConfigFile(path + ".missing"))
    }
}
