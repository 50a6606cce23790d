/*
 * Runs the VPN as an Android foreground service: it posts an ongoing low-priority notification at
 * once, then on a main-thread coroutine scope hands a VPNInterfaceManager to the injected
 * ConnectionManager, registers a screen on/off receiver, takes a partial wake lock and follows the
 * engine's state flow. Each state change re-posts notification 1001 and starts or stops a lazily
 * built KeepaliveManager. onStartCommand turns intent actions into permission checks, connects,
 * disconnects or reconnects launched on that same scope. The companion's instance is set in
 * onCreate and cleared in onDestroy, which tears down in a fixed order: keepalive, wake lock,
 * receiver, blocking disconnect, scope cancel, then foreground removal.
 */
package com.pelvafen.client.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.pelvafen.client.connection.ConnectionManager
import com.pelvafen.client.connection.ServerManager
import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.MainActivity
import com.pelvafen.client.R
import java.net.DatagramSocket
import com.pelvafen.client.keepalive.KeepaliveManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.platform.VPNInterfaceManager
import kotlinx.serialization.json.Json
import org.koin.android.ext.android.inject
import receiver.ScreenStateReceiver
import vpnservice.NotificationStrings
import app.dns.relay.ReconnectRequest
import app.dns.relay.ServiceHolder

class MobileVpnService : VpnService() {

    /**
     * Koin's inject() is a lazy delegate, so the ConnectionManager is resolved on first use rather
     * than at construction.
     */
    val engine: ConnectionManager by inject()

    /**
     * Assigned only inside the coroutine launched by onCreate, so it is unset until that coroutine
     * runs; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var vpnInterfaceManager: VPNInterfaceManager
    /**
     * Volatile so the unlocked fast path in getKeepaliveManager sees a manager published by
     * another thread.
     */
    @Volatile private var keepaliveManager: KeepaliveManager? = null
    /**
     * Set in onDestroy and read from other threads through isServiceRunning, hence volatile.
     */
    @Volatile private var shuttingDown: Boolean = false
    /**
     * Guards startForegroundService against repeat calls and tells onDestroy whether
     * stopForeground is needed; it stays false if starting the foreground service threw, so a
     * later onStartCommand tries again.
     */
    private var foregroundStarted: Boolean = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var unusedFlag: Boolean = false
    private var unusedFlagTwo: Boolean = false
    private var unusedTimestamp: Long = 0L

    /* ── Lazy isolated components ── */
    val monitor: ServerManager by inject()

    /**
     * Monitor object used only by getKeepaliveManager's synchronized block.
     */
    private val keepaliveLock: Any = Any()

    /* ── Screen state receiver ── */
    private var screenStateReceiver: ScreenStateReceiver? = null

    /* ── Service coroutine scope — cancelled in onDestroy() ── */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /* ── VPN permission state and notification data ── */
    private val stateFlow: MutableStateFlow<VPNPermissionState> = MutableStateFlow(VPNPermissionState.Unknown)
    /**
     * Lazy because resources cannot be read during construction, before the service's context is
     * attached; the first buildNotification call resolves the title.
     */
    private val titleProvider: Lazy<String> = lazy {
        getString(R.string.notif_title_generic)
    }


    private val stringsProvider: Lazy<NotificationStrings> = lazy {
        NotificationStrings(this)
    }


        /**
         * Builds a new lock only when none exists or the old one is no longer held, so repeated
         * calls do not stack locks. It is acquired without a timeout and is held until onDestroy
         * releases it.
         */
        private fun acquireWakeLock() {
            try {
                val current = wakeLock
                if (current == null || !current.isHeld) {
                    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                    val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileVpn::VPNService")
                    lock.acquire()
                    wakeLock = lock
                    logInfo("WakeLock acquired")
                }
            } catch (e: Exception) {
                logError("Failed to acquire WakeLock", mapOf("error" to (e.message ?: "unknown")), e)
            }
        }


        private fun checkVpnPermission() {
            try {
                // prepare() returns null once the user has granted VPN permission
                stateFlow.value = VPNPermissionState.fromVpnServicePrepare(VpnService.prepare(this))
            } catch (e: Exception) {
                // The true argument is passed along with the failure message; the state becomes
                // Error instead of staying Unknown, so observers see the check ran.
                stateFlow.value = VPNPermissionState.Error("Permission check failed: ${e.message}", true)
                logError("VPN permission check failed", emptyMap(), e)
            }
        }


        /**
         * Usage is measured against maxMemory, the heap ceiling, rather than the current heap
         * size.
         */
        private fun logMemoryUsage() {
            try {
                val runtime = Runtime.getRuntime()
                val maxMemory = runtime.maxMemory()
                val usedMemory = runtime.totalMemory() - runtime.freeMemory()
                // Integer math on longs truncates: 460 MB used of a 512 MB ceiling gives 100 * 460
                // / 512 = 89, which is above 85 and triggers the warning; 430 MB gives 83 and
                // nothing is logged.
                val usagePercent = 100 * usedMemory / maxMemory
                if (usagePercent > 85L) {
                    logWarn(
                        "High memory usage detected - suggesting GC",
                        mapOf(
                            "context" to "VPN Service",
                            "usage_percent" to usagePercent,
                            "used_mb" to usedMemory / 1024 / 1024
                        ),
                        null
                    )
                    // Only a request to the runtime; the call returns whether or not a collection
                    // happens.
                    System.gc()
                }
            } catch (e: Exception) {
                logError(
                    "Failed to log memory usage",
                    mapOf("context" to "VPN Service", "error" to (e.message ?: "unknown")),
                    null
                )
            }
        }


        private fun registerScreenStateReceiver() {
            try {
                // The reference is kept so onDestroy can unregister this exact receiver; if
                // registration throws, the field still holds the receiver even though it was never
                // registered.
                screenStateReceiver = ScreenStateReceiver(this)
                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_SCREEN_OFF)
                filter.addAction(Intent.ACTION_SCREEN_ON)
                registerReceiver(screenStateReceiver, filter)
            } catch (e: Exception) {
                logError("Failed to register screen state receiver", mapOf("error" to (e.message ?: "unknown")), e)
            }
        }


        /* ── Refreshes the notification and starts/stops keepalive on each state change ── */
        private suspend fun observeState() {
            // collect never returns while the flow is active, so this call suspends the onCreate
            // coroutine until the scope is cancelled in onDestroy.
            engine.getState().collect { state ->
                try {
                    // Same id as startForeground, so each state replaces the foreground notification.
                    getSystemService(NotificationManager::class.java)?.notify(1001, buildNotification(state))
                } catch (e: Exception) {
                    logError("Failed to update notification", mapOf("state" to state.getName()), e)
                }
                // Connected goes through getKeepaliveManager and may build the manager, while
                // Disconnected and Error read the field directly so no manager is created just to
                // be stopped; Connecting and Disconnecting leave keepalive as it is.
                when (state) {
                    is VPNState.Connected -> getKeepaliveManager()?.startIfConnected()
                    is VPNState.Disconnected, is VPNState.Error -> keepaliveManager?.stop()
                    else -> {}
                }
            }
        }


        /* ── Helper: Build/Update Notification ── */
        fun buildNotification(state: VPNState): Notification {
            val currentTitle = titleProvider.value
            val strings = stringsProvider.value
            val context = strings.context
            // One branch per VPNState subtype; Connecting and Connected show the server name in
            // the text.
            val text = when (state) {
                is VPNState.Disconnected -> {
                    context.getString(R.string.notif_status_disconnected)
                }
                is VPNState.Connecting -> {
                    context.getString(R.string.notif_status_connecting, state.server.name)
                }
                is VPNState.Connected -> {
                    context.getString(R.string.notif_status_connected, state.server.name)
                }
                is VPNState.Disconnecting -> {
                    context.getString(R.string.notif_status_disconnecting)
                }
                is VPNState.Error -> {
                    val error = state.error
                    // A null error message is formatted as an empty string, so the status line
                    // still renders.
                    context.getString(R.string.notif_status_error, error.message ?: "")
                }
            }

            val notificationIcon = R.drawable.ic_notification

            val intent = Intent(this@MobileVpnService, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every
            // rebuild; FLAG_IMMUTABLE is mandatory on Android 12 and above.
            val pendingIntent = PendingIntent.getActivity(
                this@MobileVpnService,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The channel id must match the one created in startForegroundService, or on Android 8
            // and above the notification has no channel to post to.
            val builder = NotificationCompat.Builder(this@MobileVpnService, "vpn_service_channel").apply {
                setContentTitle(currentTitle)
                setContentText(text)
                setSmallIcon(notificationIcon)
                setContentIntent(pendingIntent)
                setOngoing(true)
                setAutoCancel(false)
                setPriority(NotificationCompat.PRIORITY_LOW)
                setCategory(NotificationCompat.CATEGORY_SERVICE)
            }

            return builder.build()
        }


            /**
             * Double-checked lazy creation: the volatile read outside the lock is the fast path,
             * and the second read inside keepaliveLock stops two callers from each building a
             * manager. Returns null when construction throws, and a later call tries again
             * because nothing was stored.
             */
            fun getKeepaliveManager(): KeepaliveManager? {
                // Fast path: once a manager is published, no lock is taken.
                val existing: KeepaliveManager? = keepaliveManager
                if (existing != null) {
                    return existing
                } else {
                    synchronized(keepaliveLock) {
                        val existingKeepaliveManager: KeepaliveManager? = keepaliveManager
                        return if (existingKeepaliveManager != null) {
                            existingKeepaliveManager
                        } else {
                            try {
                                // Passing the service scope ties the manager's coroutines to the
                                // service, so they end when onDestroy cancels the scope.
                                val newKeepaliveManager: KeepaliveManager = KeepaliveManager(this, scope)
                                newKeepaliveManager.serverIdProvider = ServiceHolder(this)
                                newKeepaliveManager.vpnConnectedProvider = ServiceHolder(this)
                                newKeepaliveManager.eventEmitter = ServiceHolder(this)
                                // Published only after every field is set, so a caller on the
                                // unlocked fast path never sees a half-wired manager.
                                keepaliveManager = newKeepaliveManager
                                logInfo("KeepaliveManager initialized (lazy)")
                                newKeepaliveManager
                            } catch (exception: Exception) {
                                logError("Failed to initialize KeepaliveManager", mapOf("error" to (exception.message ?: "unknown")), exception)
                                null
                            }
                        }
                    }
                }
            }


                /**
                 * Before onCreate's coroutine assigns vpnInterfaceManager, the lateinit read
                 * throws; that is caught here, so the result is false rather than a crash.
                 */
                fun isAppDisallowed(): Boolean {
                    return try {
                        vpnInterfaceManager.isCurrentAppDisallowed()
                    } catch (exception: Exception) {
                        logWarn("Failed to check app disallowed status", mapOf("error" to (exception.message ?: "unknown")), null)
                        false
                    }
                }


                /**
                 * Returns true without calling protect when isAppDisallowed reports true;
                 * otherwise the result of VpnService.protect is passed through, and any exception
                 * yields false.
                 */
                fun protectUDPSocket(binding: DatagramSocket): Boolean {
                    return try {
                        if (isAppDisallowed()) {
                            true
                        } else {
                            protect(binding)
                        }
                    } catch (exception: Exception) {
                        logError("UDP socket protection failed", mapOf("error" to (exception.message ?: "unknown")), null)
                        false
                    }
                }


                /**
                 * Called from onCreate and from onStartCommand so startForeground runs early,
                 * since the platform expects a service started in the foreground to call it
                 * promptly.
                 */
                fun startForegroundService() {
                    if (foregroundStarted) return
                    try {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            val channelName = getString(R.string.notif_channel_name)
                            // Creating a channel that already exists does not duplicate it, so
                            // re-running this after a failure is harmless.
                            val channel: NotificationChannel = NotificationChannel(
                                "vpn_service_channel",
                                channelName,
                                NotificationManager.IMPORTANCE_LOW
                            ).apply {
                                description = getString(R.string.notif_channel_desc)
                                setShowBadge(false)
                            }
                            // If the manager is null the !! throws, the catch logs it, and
                            // foregroundStarted stays false.
                            val nm: NotificationManager = getSystemService(NotificationManager::class.java)!!
                            nm.createNotificationChannel(channel)
                        }
                        // Uses the engine's current state so the first notification already
                        // matches the connection status.
                        val notification = buildNotification(engine.getState().value)
                        // Use type-specific foreground service on Android 14+
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // Android 14 and above require a foreground service type; the same id
                            // 1001 is reused by observeState so updates replace this notification.
                            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
                        } else {
                            startForeground(1001, notification)
                        }
                        foregroundStarted = true
                        logInfo("Foreground service started")
                    } catch (e: Exception) {
                        logError("Failed to start foreground service immediately", mapOf("error" to (e.message ?: "unknown")), e)
                    }
                }


                override fun onCreate() {
                    super.onCreate()
                    // Published before setup finishes, so callers of getInstance may see a service
                    // whose vpnInterfaceManager is not yet set.
                    instance = this
                    logInfo("VPN service created")

                    // Done synchronously, before the asynchronous setup, so the foreground start
                    // does not wait on Main-dispatcher scheduling.
                    startForegroundService()

                    // Initialize rest asynchronously
                    scope.launch {
                        // Dispatchers.Main posts this block, so onCreate returns first; the steps
                        // then run in order on the main thread, with observeState last because it
                        // never returns.
                        vpnInterfaceManager = VPNInterfaceManager(this@MobileVpnService)
                        // The engine receives the interface manager before state observation
                        // begins.
                        engine.setVPNInterfaceManager(vpnInterfaceManager)
                        registerScreenStateReceiver()
                        acquireWakeLock()
                        checkVpnPermission()
                        logMemoryUsage()
                        observeState()
                    }
                }


                override fun onDestroy() {
                    super.onDestroy()
                    logDebug(
                        "VPN service destroying",
                        mapOf("current_state" to engine.getState().value.getName())
                    )
                    // Set first so isServiceRunning reports false for the whole teardown.
                    shuttingDown = true
                    instance = null

                    logInfo("Cleaning up resources")

                    // Each step has its own try, so one failure does not skip the later steps; the
                    // outer catch covers scope.cancel and stopForeground.
                    try {
                        // Stop keepalive manager before the tunnel teardown
                        try {
                            val keepaliveManager = this.keepaliveManager
                            if (keepaliveManager != null) {
                                // Shut down rather than paused, so this manager cannot be reused;
                                // a new service instance builds its own through
                                // getKeepaliveManager.
                                keepaliveManager.shutdown()
                            }
                        } catch (e: Exception) {
                            logWarn(
                                "Failed to shutdown keepalive during cleanup",
                                mapOf("error" to (e.message ?: "unknown")),
                                null
                            )
                        }

                        // Release WakeLock
                        try {
                            val lock = wakeLock
                            if (lock != null && lock.isHeld) {
                                lock.release()
                                logInfo("WakeLock released")
                            }
                            // Cleared even when the lock was not held, so acquireWakeLock on a
                            // later service instance starts fresh.
                            wakeLock = null
                        } catch (e: Exception) {
                            logError("Failed to release WakeLock", mapOf("error" to (e.message ?: "unknown")), e)
                        }

                        // Unregister screen state receiver
                        try {
                            val receiver = screenStateReceiver
                            if (receiver != null) {
                                unregisterReceiver(receiver)
                                // Nulled only after a successful unregister; if unregister throws,
                                // the field keeps the receiver.
                                screenStateReceiver = null
                            }
                        } catch (e: Exception) {
                            logError("Failed to unregister screen state receiver", mapOf("error" to (e.message ?: "unknown")), e)
                        }

                        // Teardown synchronously to ensure tunnel is closed
                        try {
                            // runBlocking blocks onDestroy's thread until disconnect returns, so
                            // the tunnel is torn down before the scope is cancelled and the
                            // service object goes away.
                            runBlocking { engine.disconnect() }
                        } catch (e: Exception) {
                            logError("Error during synchronous cleanup", mapOf("error" to (e.message ?: "unknown")), e)
                        }

                        // Cancel service scope to stop any remaining coroutines
                        scope.cancel()

                        // Stop foreground service after teardown completes
                        if (foregroundStarted) {
                            // STOP_FOREGROUND_REMOVE also removes notification 1001, which
                            // observeState kept replacing.
                            stopForeground(Service.STOP_FOREGROUND_REMOVE)
                            foregroundStarted = false
                            logInfo("Foreground service stopped")
                        }
                        logInfo("VPN service resources cleaned up successfully")
                    } catch (e: Exception) {
                        logError("Error during resource cleanup", mapOf("error" to (e.message ?: "unknown")), e)
                    }
                    logInfo("VPN service destroyed")
                }


                /**
                 * Every branch returns START_STICKY, so the system may restart the service after
                 * killing it, delivering a null intent that ends up in the else branch.
                 */
                override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
                    val action: String? = intent?.action
                    logDebug("VPN service command", mapOf("action" to (action ?: "null")))

                    // Ensure the service is in the foreground before handling the command
                    if (foregroundStarted.not()) {
                        // Retries the foreground start if onCreate's attempt failed; when it
                        // already succeeded the flag skips it.
                        startForegroundService()
                    }

                    return when (action) {
                        "com.pelvafen.client.CHECK_PERMISSION" -> {
                            scope.launch { checkVpnPermission() }
                            Service.START_STICKY
                        }
                        "com.pelvafen.client.CONNECT" -> {
                            // With no server extra the command is dropped and no connect is
                            // launched.
                            val server = intent?.getStringExtra("server") ?: return Service.START_STICKY
                            // The JSON is decoded inside the coroutine, so a decode failure
                            // surfaces there, not in onStartCommand.
                            scope.launch { engine.connect(Json.decodeFromString(ServerInfo.serializer(), server)) }
                            Service.START_STICKY
                        }
                        "com.pelvafen.client.DISCONNECT" -> {
                            scope.launch { engine.disconnect() }
                            Service.START_STICKY
                        }
                        "com.pelvafen.client.RECONNECT" -> {
                            val reason = intent?.getStringExtra("reason") ?: "user_initiated"
                            // Missing extras give 0 here; the reason falls back to user_initiated.
                            val lockDurationMs = intent?.getLongExtra("lock_duration_ms", 0L) ?: 0L
                            // Passes this service, and the launched coroutine's own scope through
                            // run.
                            scope.launch { ReconnectRequest(lockDurationMs, this@MobileVpnService, reason).run(this) }
                            Service.START_STICKY
                        }
                        else -> {
                            // A null action is the system restart case described above; any other
                            // unmatched action is logged as unknown.
                            if (action == null) {
                                logInfo("Service restarted by system (null action)")
                            } else {
                                logWarn("Unknown action received", mapOf("action" to action), null)
                            }
                            Service.START_STICKY
                        }
                    }
                }

    companion object {
        /* ── Singleton instance for external access ── */
        @Volatile
        @JvmField
        var instance: MobileVpnService? = null

        /**
         * JvmStatic lets Java callers reach this on the class without going through Companion.
         */
        @JvmStatic
        fun getInstance(): MobileVpnService? = instance

        /** Whether a service instance exists and is not being torn down. */
        @JvmStatic
        fun isServiceRunning(): Boolean {
            // A null instance means no service exists; otherwise the answer depends only on
            // whether onDestroy has started.
            val service = instance ?: return false
            return !service.shuttingDown
        }
    }
}
