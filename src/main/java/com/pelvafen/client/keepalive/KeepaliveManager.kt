/*
 * Keeps one lazily built KeepaliveEngine alongside a config loader and controller client. Reload,
 * start, stop and clear all run under one mutex, so these operations never overlap. reloadConfig
 * loads the new config and restarts the engine only when the VPN reports connected.
 * startIfConnected starts the engine only once a config exists. serverIdProvider and eventEmitter
 * are captured when the engine is built, so later assignments apply only after clearConfig or
 * shutdown drops it.
 */
package com.pelvafen.client.keepalive

import android.content.Context
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class KeepaliveManager(
    context: Context,
    private val parentScope: CoroutineScope? = null,
) {
    val configLoader = KeepaliveConfigLoader(context)
    val client = ControllerClient()
    var serverIdProvider: ServerIdProvider? = null
    var vpnConnectedProvider: VpnConnectedProvider? = null
    var eventEmitter: KeepaliveEventEmitter? = null

    private var engine: KeepaliveEngine? = null
    private val opMutex = Mutex()

    private fun getOrCreateEngine(): KeepaliveEngine {
        // Reuses the cached engine. A new one is built only on first use or after clearConfig or
        // shutdown has nulled the field.
        return engine ?: KeepaliveEngine(configLoader, client, serverIdProvider, eventEmitter, parentScope).also {
            engine = it
        }
    }

    private suspend fun startEngineInternal() {
        val newEngine = getOrCreateEngine()
        // A running engine is stopped first, so start() always begins from a stopped state.
        if (newEngine.isRunning()) {
            logDebug("Keepalive engine already running, stopping before restart")
            newEngine.stop()
        }
        newEngine.start()
    }

    private suspend fun stopEngineInternal() {
        engine?.let {
            if (it.isRunning()) it.stop()
        }
    }

    suspend fun reloadConfig(
        filePath: String,
        domain: String,
        serviceType: String,
        version: String,
        deviceUuid: String,
    ) {
        opMutex.withLock {
            // With no provider set, the VPN counts as disconnected. The config is still loaded but
            // the engine is left untouched.
            val vpnConnected = vpnConnectedProvider?.isVpnConnected() ?: false
            logInfo("Reloading keepalive config", mapOf(
                "domain" to domain,
                "version" to version,
                "vpn_connected" to vpnConnected
            ))
            configLoader.loadConfig(filePath, domain, serviceType, version, deviceUuid)
            // 仅在 VPN 已连接时重启 engine
            if (vpnConnected) {
                stopEngineInternal()
                startEngineInternal()
            }
        }
    }

    suspend fun startIfConnected() {
        opMutex.withLock {
            // Without a loaded config, connecting does not start the engine.
            if (configLoader.currentConfig != null) {
                startEngineInternal()
            } else {
                logDebug("Keepalive config not loaded, engine not started on connect")
            }
        }
    }

    suspend fun stop() {
        opMutex.withLock {
            stopEngineInternal()
        }
    }

    /**
     * 清除配置并停止 engine，释放所有资源。
     * 与 stop() 不同，clearConfig() 不保留 engine 等待后续 reload，而是彻底释放。
     */
    suspend fun clearConfig() {
        opMutex.withLock {
            stopEngineInternal()
            engine?.shutdown()
            engine = null
            configLoader.clear()
            logInfo("Keepalive config and engine cleared")
        }
    }

    /**
     * 永久关闭 KeepaliveManager，释放资源。
     */
    fun shutdown() {
        // Being non-suspending, this path takes no lock and calls engine shutdown directly,
        // without a prior stop.
        engine?.shutdown()
        engine = null
        configLoader.clear()
        logInfo("KeepaliveManager shut down permanently")
    }
}
