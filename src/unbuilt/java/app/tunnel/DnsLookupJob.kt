package app.tunnel

import app.server.ServerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a single ping probe against a resolved server address.
 */
internal class DnsLookupJob(
    private val index: Int,
    private val hostname: String,
    private val serverAddress: String,
    private val resolver: ServerManager,
    private val server: ServerInfo
) {
    /**
     * Sends the probe on the IO dispatcher; yields the round-trip time and whether it succeeded.
     */
    suspend operator fun invoke(): Pair<Int, Boolean> = withContext(Dispatchers.IO) {
        // A new PingProbe is built for every call, so no probe state carries over between
        // invocations.
        PingProbe(
            index = index,
            hostname = hostname,
            serverAddress = serverAddress,
            resolver = resolver,
            server = server
        ).invoke()
    }
}
