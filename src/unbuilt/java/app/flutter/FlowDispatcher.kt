/*
 * Serves as one FlowCollector for seven emit behaviors chosen by kind, with target cast to
 * whatever that behavior needs: a Consumer (0), a CoroutineScope used for logging (1), a
 * downstream FlowCollector (2), a DataStoreImpl (3), an SdwanClient (4), a VpnEventBridge (5), or
 * a Ref.ObjectRef for any other kind. ServerListSyncJob uses kind 0 to pass each value to its
 * listener.
 */
package app.flutter

import androidx.core.util.Consumer
import androidx.datastore.core.Data
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import app.parser.HeaderParser
import app.server.ServerInfo
import app.server.VpnConnectionState
import app.trace.FileUtils
import app.tunnel.SdwanClient
import app.tunnel2.ActiveState
import app.tunnel2.ConnectionState
import app.vpn.events.VpnEventBridge
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import routing.Logger2

/**
 * Flow collector whose [kind] selects the emit behavior; [target] is the
 * consumer / collector / owner that the selected behavior works on.
 */
class FlowDispatcher(
    val kind: Int,
    val target: Any?,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            // The casts are unchecked, so a kind paired with the wrong target type fails with
            // ClassCastException on the first emit.
            0 -> (target as Consumer<Any?>).accept(value)
            1 -> {
                val servers = value as List<ServerInfo>
                try {
                    val channel = HeaderParser.channelHandler()
                    // When no channel is available, the list is dropped without any logging.
                    if (channel != null) {
                        val map = servers.map { it.toMap() }
                        FileUtils.send(channel, "servers", map)
                    }
                } catch (e: Exception) {
                    Logger2.warn(target as CoroutineScope, "Failed to send server list to Flutter", emptyMap<String, String>(), e)
                }
            }
            // Only Data reaches the downstream collector; a ReadException rethrows the stored read
            // error, and the remaining states throw.
            2 -> when (val state = value as State<Any?>) {
                is Data -> (target as FlowCollector<Any?>).emit(state.value)
                is ReadException -> throw state.readException
                is Final -> throw IllegalStateException(
                    "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                )
                is UnInitialized -> throw IllegalStateException(
                    "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                )
            }
            // Skips the locked read once the cache holds a Final state.
            3 -> if ((target as DataStoreImpl<*>).inMemoryCache.currentState !is Final) {
                target.readDataAndUpdateCache(requireLock = true)
            }
            4 -> if ((value as ConnectionState) is ActiveState) {
                (target as SdwanClient).tunnelHandle?.invoke()
            }
            5 -> VpnEventBridge.sendStateChange(
                target as VpnEventBridge,
                value as VpnConnectionState
            )
            else -> {
                (target as Ref.ObjectRef<Any?>).element = value
                // Stores the value and then aborts, so the flow ends after its first emission.
                throw AbortFlowException(this)
            }
        }
    }
}
