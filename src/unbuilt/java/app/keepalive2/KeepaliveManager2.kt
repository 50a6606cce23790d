/*
 * Coordinates one lazily built KeepaliveEngine with a ConfigLoader. reloadConfig stores new
 * settings and restarts the engine only while the tunnel reports Connected. startOnConnect starts
 * it only when a config is cached, and stopEngine shuts it down and clears the config. Public
 * entry points take one Mutex, while getEngine, restartEngine and pingIfActive take none and run
 * inside those locked blocks, because a kotlinx Mutex is not reentrant. The lateinit fields must
 * be assigned before getEngine first builds an engine.
 */
package app.keepalive2

import app.crypto.Analytics
import app.dns.relay.ServiceHolder
import app.keepalive.KeepaliveClient
import app.server.Connected
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import routing.Logger2

/**
 * Orchestrates the overall keepalive lifecycle with config loading.
 *
 * This is the top-level coordinator that ties together:
 * - Config loading (via ConfigLoader)
 * - Keepalive engine lifecycle (start on VPN connect, stop on disconnect)
 */
public class KeepaliveManager2(
    service: MobileVpnService,
    private val context: AppScope,
) {

    /**
     * Holds the loaded config; its cachedConfig alone decides whether startOnConnect starts
     * anything.
     */
    private val serviceHelper = ConfigLoader(service)

    lateinit var packetSender: Analytics
    lateinit var config: Reporter
    /**
     * While null, reloadConfig treats the VPN as disconnected and only stores the config.
     */
    var tunnel: ServiceHolder? = null


    lateinit var configSource: ServiceHolder
    lateinit var tunnelState: ServiceHolder

    /**
     * Created once and handed to every engine getEngine builds, so it survives stopEngine dropping
     * the engine.
     */
    private val retryPolicy = KeepaliveClient(7)

    /**
     * Null until getEngine runs and reset by stopEngine, so the next getEngine builds a fresh
     * engine.
     */
    private var engine: KeepaliveEngine? = null

    private val mutex = Mutex()

    /**
     * Stops the engine, drops it and clears the loaded config.
     */
    suspend fun stopEngine() {
        mutex.withLock {
            pingIfActive()
            // Runs even when pingIfActive found the engine already stopped, clearing running and
            // calling a(null) on its job.
            engine?.let {
                it.running = false
                it.job.a(null)
            }
            engine = null
            serviceHelper.clearConfig()
            Logger2.info(this@KeepaliveManager2, "Keepalive config and engine cleared")
        }
    }

    /**
     * Check-then-create without locking; every shown caller already holds the mutex.
     */
    fun getEngine(): KeepaliveEngine {
        val e = engine
        if (e != null) return e

        val newEngine = KeepaliveEngine(
            configProvider = serviceHelper,
            retryPolicy = retryPolicy,
            configSource = configSource,
            packetSender = packetSender,
            scope = context,
            tunnelState = tunnelState
        )

        // Set after construction because the constructor takes no reporter.
        newEngine.reporter = config
        engine = newEngine
        return newEngine
    }


    /**
     * Set or update the keepalive configuration.
     *
     * If VPN is currently connected, stops the engine (if running) and
     * restarts it with the new config. If VPN is not connected, the config
     * is kept for use on the next connection.
     *
     * @param serverAddress The server address
     * @param deviceId Logged as the domain
     * @param deviceToken The device token
     * @param activationCode Logged as the version
     * @param logBaseUrl Base URL for the log server
     */
    suspend fun reloadConfig(
        serverAddress: String,
        deviceId: String,
        deviceToken: String,
        activationCode: String,
        logBaseUrl: String
    ) {
        mutex.withLock {
            val tunnel = tunnel
            // A null tunnel or any status other than Connected gives false, so the config is
            // stored and the engine is left untouched.
            val vpnConnected = tunnel != null &&
                    (tunnel.service.engine.state.status.value is Connected)

            Logger2.infoWithFields(
                this,"Reloading keepalive config",
                mapOf("domain" to deviceId,"version" to activationCode,"vpn_connected" to vpnConnected),
            )

            serviceHelper.loadConfig(
                serverAddress = serverAddress,
                deviceId = deviceId,
                deviceToken = deviceToken,
                activationCode = activationCode,
                logBaseUrl = logBaseUrl
            )

            if (vpnConnected) {
                pingIfActive()
                restartEngine()
            }
        }
    }

    /**
     * Trigger an immediate keepalive request.
     * Can be called manually if needed.
     */
    suspend fun triggerKeepalive() {
        mutex.withLock {
            // Builds an engine if none exists, so this can create one without starting it.
            getEngine().triggers.k(Unit)
        }
    }


    /**
     * Restart the engine with current config.
     * If running, stops first then starts fresh. If stopped, just starts.
     */
    suspend fun restartEngine() {
        val eng = getEngine()

        // A running engine is stopped first so start never runs on top of an active one.
        if (eng.running) {
            Logger2.warn(this, "Keepalive engine already running, stopping before restart")
            eng.stop()
        }
        eng.start()
    }

    /**
     * Start the keepalive engine.
     *
     * Call this when the VPN connection is established.
     * Does nothing but log a warning if no config is loaded.
     */
    suspend fun startOnConnect() {
        mutex.withLock {
        // With no config cached, nothing is built or started.
        if (serviceHelper.cachedConfig != null) {
            restartEngine()
        } else {
            Logger2.warn(this, "Keepalive config not loaded, engine not started on connect")
        }
        }
    }

    /**
     * Stops the keepalive engine if it is running.
     */
    suspend fun sendKeepalive() {
        mutex.withLock {
            pingIfActive()
        }
    }

    /**
     * Reads engine without locking, so callers must already hold the mutex.
     */
    suspend fun pingIfActive() {
        val eng = engine
        if (eng != null && eng.running)
            eng.stop()
    }
}
