package com.pelvafen.client.keepalive

import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/**
 * KeepaliveEngine runs a periodic heartbeat loop that sends device
 * metadata to the controller and processes the response for posture
 * configuration changes and device binding revocation.
 */
class KeepaliveEngine(
    private val configLoader: KeepaliveConfigLoader,
    private val client: ControllerClient,
    private val serverIdProvider: ServerIdProvider?,
    private val eventEmitter: KeepaliveEventEmitter?,
    parentScope: CoroutineScope? = null
) {

    private var heartbeatJob: Job? = null

    @Volatile
    private var running = false

    /**
     * The parent's Job becomes this job's parent, so cancelling the parent scope also stops the
     * loop. As a SupervisorJob, one failed child does not cancel the others.
     */
    private val supervisorJob = SupervisorJob(parentScope?.coroutineContext?.get(Job))
    private val scope = CoroutineScope(Dispatchers.IO + supervisorJob)
    private val opMutex = Mutex()

    /**
     * Returns the configured interval in milliseconds, falling back
     * to the default if the config value is missing or invalid.
     */
    private fun getEffectiveIntervalMs(): Long {
        // A missing, zero or negative interval falls back to 600 seconds. For example, 30 gives
        // 30000 ms and 0 gives 600000 ms.
        val seconds = configLoader.currentConfig
            ?.keepalive
            ?.interval
            ?.takeIf { it > 0 }
            ?: DEFAULT_INTERVAL_SECONDS
        // Multiplying by a Long makes the result a Long, so large second counts do not wrap as an
        // Int would.
        return seconds * 1000L
    }

    private fun handlePostureConfigUpdate(update: PostureConfigRef) {
        eventEmitter?.sendEvent(
            "posture_config_updated",
            mapOf(
                "version" to update.version,
                "source" to "keepalive"
            )
        )
        logInfo(
            "Emitted posture_config_updated event",
            mapOf("version" to update.version)
        )
    }

    /**
     * Runs the main heartbeat loop.
     * Waits for the interval read at loop start before each sendKeepalive call,
     * rather than sending immediately on start.
     */
    private suspend fun reportLoop() {
        // The interval is read only once here. Config changes to it take effect only after the
        // loop is restarted.
        val initialIntervalMs = getEffectiveIntervalMs()
        logInfo(
            "Keepalive report loop starting",
            mapOf("effective_interval_sec" to (initialIntervalMs / 1000))
        )

        try {
            while (running) {
                coroutineContext[Job]?.let { if (!it.isActive) return }

                // delay throws CancellationException when the job is cancelled. That exception is
                // caught below, so the loop ends without propagating it.
                delay(initialIntervalMs)

                // stop or shutdown may have cleared running during the wait. This check stops one
                // more heartbeat from going out afterwards.
                if (!running) return

                sendKeepalive()
            }
        } catch (e: CancellationException) {
            logInfo("Keepalive report loop stopped by cancellation")
        }
    }

    /**
     * Collects device metadata and sends a keepalive request to the
     * controller, then handles posture updates and binding revocation.
     * Skips if config or credentials are not yet available.
     */
    private fun sendKeepalive() {
        val cfg = configLoader.currentConfig
        if (cfg == null) {
            logWarn("Keepalive config not available, skipping heartbeat")
            return
        }

        val endpoint = cfg.keepalive.endpoint.trim()
        val accessToken = cfg.credentials.accessToken.trim()
        // Values are trimmed first, so a whitespace-only endpoint or token counts as not
        // configured.
        if (endpoint.isEmpty() || accessToken.isEmpty()) {
            logInfo(
                "Keepalive endpoint/credentials not configured, skipping heartbeat",
                mapOf(
                    "has_endpoint" to endpoint.isNotEmpty(),
                    "has_access_token" to accessToken.isNotEmpty()
                )
            )
            return
        }

        // A null provider or a null server id is sent as an empty string.
        val serverId = serverIdProvider?.getCurrentServerId().orEmpty()

        val req = KeepaliveRequest(
            cfg.domain,
            cfg.type,
            cfg.oemName,
            cfg.deviceId,
            serverId
        )

        // Every failure is caught and logged, so one failed heartbeat never ends the loop. The
        // next attempt runs after the next interval.
        try {
            val resp = client.sendKeepalive(endpoint, cfg.credentials, req)

            // Only process posture config when it was updated.
            resp.posture?.let { posture ->
                if (posture.updated) {
                    handlePostureConfigUpdate(posture)
                }
            }

            // Revocation only emits an event. The loop keeps running until stop or shutdown is
            // called.
            if (resp.deviceBinding?.action == "revoke") {
                val reason = resp.deviceBinding?.reason.orEmpty()
                eventEmitter?.sendEvent(
                    "device_binding_revoke",
                    mapOf(
                        "action" to "revoke",
                        "reason" to reason
                    )
                )
            }
        } catch (e: UnauthorizedError) {
            logWarn(
                "Keepalive failed: unauthorized (401)",
                mapOf("error" to (e.message ?: "unknown"))
            )
        } catch (e: Exception) {
            logWarn(
                "Keepalive failed",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "error_type" to (e::class.simpleName ?: "")
                )
            )
        }
    }

    /**
     * Returns true if the engine is currently running.
     */
    fun isRunning(): Boolean = running

    /**
     * Trigger cleanup and stop all coroutines.
     * Cancels the internal supervisor job to stop in-flight operations.
     */
    fun shutdown() {
        running = false
        // This takes no lock and does not suspend, so it can be called from non-coroutine code. It
        // cancels every coroutine launched in scope.
        supervisorJob.cancel()
    }

    /**
     * Starts the heartbeat report loop.
     * Validates config (including endpoint and credentials) before starting.
     */
    suspend fun start() {
        // The mutex serializes start and stop, so concurrent calls cannot launch two loops.
        opMutex.withLock {
            if (running) {
                logDebug("Keepalive engine already running, skipping start")
                return
            }

            val cfg = configLoader.currentConfig
            if (cfg == null) {
                logInfo("Keepalive config not loaded, engine not started")
                return
            }
            // Unlike sendKeepalive, this check does not trim. A whitespace-only value passes here
            // and is then skipped on each heartbeat.
            if (cfg.keepalive.endpoint.isEmpty()) {
                logInfo("Keepalive endpoint not configured, engine not started")
                return
            }
            if (cfg.credentials.accessToken.isEmpty()) {
                logInfo("Keepalive credentials not configured, engine not started")
                return
            }

            // running must be true before launch, or the loop's while condition would exit at
            // once.
            running = true

            // This logs the raw configured value, which can differ from the effective interval the
            // loop uses.
            val interval = cfg.keepalive.interval
            logInfo("Keepalive engine starting", mapOf("interval_sec" to interval))

            heartbeatJob = scope.launch { reportLoop() }
        }
    }

    /**
     * Stops the heartbeat report loop gracefully.
     */
    suspend fun stop() {
        opMutex.withLock {
            if (!running) {
                logDebug("Keepalive engine already stopped, skipping")
                return
            }

            logInfo("Stopping keepalive engine")
            // running is cleared before cancelling, so the loop exits on its next check even if
            // cancellation has not landed yet.
            running = false

            heartbeatJob?.let { job ->
                job.cancel()
                // join waits for the loop to finish, so a following start never overlaps the old
                // loop.
                job.join()
            }
            heartbeatJob = null

            logInfo("Keepalive engine stopped")
        }
    }

    private companion object {
        const val DEFAULT_INTERVAL_SECONDS = 600
    }
}
