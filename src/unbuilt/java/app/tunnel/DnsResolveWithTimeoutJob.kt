/*
 * Measures one server's reachability and reports the fastest of several probes. It resolves the
 * server's nameEn to an address, reusing and filling the resolver's resolvedIps cache. It then
 * starts three concurrent DnsLookupJob probes in the caller's scope. Probe round-trip times are
 * handled in microseconds and converted to whole milliseconds for latencyMs. DNS failure, no
 * replies and thrown Exceptions are all returned as a PingResult rather than thrown.
 */
package app.tunnel

import app.server.PingResult
import app.server.ServerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Resolve DNS and ping a single server.
 */
internal class DnsResolveWithTimeoutJob(
    private val resolver: ServerManager,
    private val server: ServerInfo
) {
    /**
     * Resolve DNS and ping the server.
     */
    suspend operator fun invoke(scope: CoroutineScope): PingResult {
        val startTime = System.currentTimeMillis()
        try {
            // Step 1: Resolve DNS, reusing a cached address when present
            val address = resolver.resolvedIps[server.nameEn] ?: withContext(Dispatchers.IO) {
                // The lookup runs on the IO dispatcher only when the cache has no entry for this
                // name.
                HostResolveJob(resolver, server.nameEn).invoke()
            }

            if (address == null) {
                return PingResult(
                    latencyMs = 0,
                    success = false,
                    timestampMs = System.currentTimeMillis(),
                    errorMessage = "DNS resolution failed"
                )
            }

            // Step 2: Store resolved IP
            if (!resolver.resolvedIps.containsKey(server.nameEn)) {
                // Only a fresh lookup is stored; an address already in the cache is never
                // overwritten.
                resolver.resolvedIps[server.nameEn] = address
            }

            // Step 3: Ping the server with three concurrent probes; a failed probe counts as no response
            val probes = (1..3).map { index ->
                scope.async { DnsLookupJob(index, address, address, resolver, server).invoke() }
            }
            val results = ArrayList<Pair<Int, Boolean>>()
            for (probe in probes) {
                try {
                    // Each probe is awaited separately, so a probe that throws is recorded as (0,
                    // false) and the other probes are still collected.
                    results.add(probe.await())
                } catch (e: Exception) {
                    results.add(Pair(0, false))
                }
            }
            // Only probes that report success with a positive time count toward the result.
            val rttMicros = results.filter { it.second && it.first > 0 }.map { it.first }

            return if (rttMicros.isNotEmpty()) {
                val bestRtt = rttMicros.minOrNull() ?: 0
                // A best time of 2500 µs gives 2 ms. A best time of 400 µs would divide to 0, so
                // maxOf raises it to 1 ms and a success never shows zero latency.
                PingResult(
                    latencyMs = if (bestRtt > 0) maxOf(1, bestRtt / 1000) else 0,
                    success = true,
                    timestampMs = System.currentTimeMillis(),
                    avgLatencyUs = bestRtt
                )
            } else {
                PingResult(
                    latencyMs = 0,
                    success = false,
                    timestampMs = System.currentTimeMillis(),
                    errorMessage = "No response from server"
                )
            }
        } catch (e: TimeoutCancellationException) {
            // A timeout thrown by the lookup or the probes is reported as "Timeout"; any other
            // exception carries its own message.
            return PingResult(
                latencyMs = 0,
                success = false,
                timestampMs = System.currentTimeMillis(),
                errorMessage = "Timeout"
            )
        } catch (e: Exception) {
            return PingResult(
                latencyMs = 0,
                success = false,
                timestampMs = System.currentTimeMillis(),
                errorMessage = e.message
            )
        }
    }
}
