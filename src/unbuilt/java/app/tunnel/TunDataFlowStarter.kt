package app.tunnel

import android.os.ParcelFileDescriptor
import app.network.UdpSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import routing.KBLog

/**
 * TUN ↔ UDP data-flow bootstrap task.
 *
 * TUN ↔ UDP 数据流启动任务。
 */
class TunDataFlowStarter(
    private val owner: TunnelSession,
    private val tunFd: ParcelFileDescriptor,
    private val callback: UdpSession,
) {

    /**
     * Start integrated data flow for TUN ↔ UDP communication.
     *
     * 启动 TUN ↔ UDP 通信的集成数据流。
     */
    suspend fun start(kbLog: CoroutineScope): Result<Unit> = try {
        // Stop an already running flow before starting a new one
        if (owner.dataFlowActive.get()) {
            // A flow that is still running is stopped before the new one starts, so two reader
            // pairs never share the same TUN descriptor.
            KBLog.w(kbLog, "Data flow already active - stopping existing flow first", null)
            owner.stopDataFlow()
        }

        KBLog.i(kbLog, "Starting integrated TUN data flow", mapOf(
            "tun_fd" to tunFd.fd,
            "udp_connected" to callback.isConnected()
        ))

        // Set flag AFTER stopping existing flow
        owner.dataFlowActive.set(true)

        // The cleanup flag is cleared before either coroutine is launched, so a stop from an
        // earlier flow cannot be treated as still in progress by the new one.
        owner.cleanupRunning.set(false)
        // Both jobs are children of the connection scope, so cancelling that scope also ends this
        // flow.
        val parentScope = owner.connectionScope

        // Launch TUN → UDP forwarding coroutine
        owner.tunReaderJob = parentScope.launch { TunReaderCoroutine(
            tunFd,
            callback,
            owner
        ).run(this) }

        // Launch UDP-side coroutine
        owner.udpReaderJob = parentScope.launch(block = HeartbeatRequest(
            tunFd,
            callback,
            owner
        ))

        KBLog.i(kbLog, "Integrated TUN data flow started successfully")
        Result.success(Unit)
    } catch (e: Exception) {
        // Any exception, including one thrown after the first job was launched, is logged and then
        // turned into a stop, so no half-started flow is left running.
        KBLog.e(kbLog, "Failed to start integrated TUN data flow", mapOf(
            "error" to (e.message ?: "unknown")
        ), e)

        // Clean up if starting failed
        owner.stopDataFlow()

        // The failure is returned instead of rethrown; callers have to check the Result.
        Result.failure(e)
    }
}
