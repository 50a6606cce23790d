/*
 * Tells a path tracker which SR or IWAN path is active and feeds it latency, RTT and loss samples,
 * with every public entry point holding one mutex. Both runEstimate and refresh read the sampler's
 * snapshot and the session's IWAN metrics, pick the active path with buildResult and report it
 * through onActiveChanged. refresh also collects per-path latencies through runProbe, but only
 * when a probe is due. recordRtt adds full-path RTT and loss only when the srmon sample count has
 * changed, and each sample goes into the current bucket after rotateBucket. applyUpdate forwards
 * filter changes to discardStale under the same lock.
 */
package app.keepalive2

import app.login.MethodChannelHandler
import app.tunnel.TunnelSession
import app.tunnel2.FastSeriesSnapshot
import app.tunnel2.SrSeriesSrmon
import app.tunnel2.SteeringController
import kotlinx.coroutines.sync.Mutex

/** Tracks latency and loss samples of SR and IWAN paths. */
internal class BandwidthEstimator(
    private val sampler: SteeringController,
    private val handler: MethodChannelHandler,
    private val sender: SteeringController,
    private val config: UdpIngressConfig,
) {
    /**
     * Serializes runEstimate, refresh and applyUpdate, so tracker updates and the probe-timing
     * fields below never interleave between calls.
     */
    private val mutex = Mutex()
    private val stats = PathMetricsTracker(config)
    /**
     * Holds the config.invoke() value taken at the last completed probe; while it is null, refresh
     * always probes.
     */
    private var lastProbeTimeUs: Long? = null
    /**
     * Set when the nowProvider value changes and cleared only after a probe, so the change forces
     * one probe.
     */
    private var forceFlag = false
    @Volatile
    private var nowProvider: () -> Any? = UdpIngressConfig(0)
    /**
     * Holds the last nowProvider value refresh saw, so a new value can be detected.
     */
    private var lastProbeAtUs: ULong? = null

    /** Records the current active path and returns the tracker's snapshot for it. */
    suspend fun runEstimate(forceProbe: Boolean): Any {
        mutex.lock()
        try {
            // A provider result that is not a ULong makes this cast throw, and the finally block
            // still releases the lock.
            val now = nowProvider.invoke() as ULong
            val snapshot = sampler.evaluateSwitch()
                ?: FastSeriesSnapshot(null, null)
            val limit = (handler.session as TunnelSession).getIwanMetrics()
            val active = buildResult(snapshot, limit)
            stats.onActiveChanged(now, active)
            snapshot.srmon?.let { recordRtt(it) }
            return stats.snapshot(forceProbe, active)
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Builds one LATENCY sample per IWAN path and one per SR ingress entry, and returns an empty
     * list when neither source has data.
     */
    private suspend fun runProbe(limits: IwanPathMetrics?): List<Sample> {
        val samples = ArrayList<Sample>()
        if (limits != null) {
            val paths = limits.paths
            if (paths != null) {
                val activeServerId = limits.active?.serverId
                for (path in paths) {
                    val serverId = path.serverId
                    val latency = path.latency
                    // The active IWAN server is only sampled with a positive latency.
                    if (activeServerId == null || serverId != activeServerId || latency >= 1) {
                        samples.add(
                            Sample(
                                PathKey(PathKind.IWAN, serverId = path.serverId, groupId = 0, srId = 0),
                                MetricType.LATENCY,
                                latency
                            )
                        )
                    }
                }
            }
        }
        val ingressSnapshot = sampler.getSrIngressStats()
        // SR entries are added whatever their rttUs, keyed by groupId and srId with serverId 0.
        ingressSnapshot?.forEach { entry ->
            samples.add(
                Sample(
                    PathKey(PathKind.SR, serverId = 0, groupId = entry.groupId, srId = entry.srId),
                    MetricType.LATENCY,
                    entry.rttUs
                )
            )
        }
        return samples
    }

    /** Passes a filter update on to the path tracker. */
    suspend fun applyUpdate(parsed: DomainFilterConfig) {
        mutex.lock()
        try {
            stats.discardStale(parsed)
        } finally {
            mutex.unlock()
        }
    }

    /** Records full-path RTT and loss from an srmon sample whose sample count changed. */
    private fun recordRtt(srmon: SrSeriesSrmon) {
        val rtt = srmon.rttUs
        // Zero or an out-of-range RTT maps to -1, so 3000000000u returns at the next line without
        // a sample.
        val latency = if (rtt == 0u || rtt > Int.MAX_VALUE.toUInt()) -1 else rtt.toInt()
        if (latency <= 0) return
        val key = PathKey(
            PathKind.SR,
            serverId = 0,
            groupId = srmon.groupId,
            srId = srmon.srId
        )
        val lastSeen = stats.getKeyedSamples()[key]
        val count = srmon.rttSampleCnt
        // An unchanged count means no new measurement, so the same srmon seen by both runEstimate
        // and refresh is counted once.
        if (lastSeen == count) return
        stats.getKeyedSamples()[key] = count
        // Samples are dropped if the tracker has no current bucket after rotating.
        stats.rotateBucket()
        stats.getCurrentBucket()?.add(MetricType.FULL_PATH_RTT, key, latency.toLong())
        stats.getCurrentBucket()?.add(MetricType.FULL_PATH_LOSS, key, srmon.lossPct.toLong())
    }

    /** Updates the active path and, unless forced or the provider value changed, probes at most every 15 s. */
    internal suspend fun refresh(forceProbe: Boolean) {
        mutex.lock()
        try {
            val now = nowProvider.invoke() as ULong
            // A changed provider value forces a probe on this call, even inside the interval.
            if (now != lastProbeAtUs) {
                forceFlag = true
                lastProbeAtUs = now
            }

            var shouldProbe = true
            if (!forceProbe && !forceFlag && lastProbeTimeUs != null) {
                val current = (config.invoke() as Number).toLong()
                // For example, with lastProbeTimeUs 100000 and current 110000, the difference
                // 10000 is below 15000, so no probe runs.
                if (current - lastProbeTimeUs!! < 15000L) {
                    shouldProbe = false
                }
            }

            val snapSample = sampler.evaluateSwitch()
                ?: FastSeriesSnapshot(null, null)
            val limit = (handler.session as TunnelSession).getIwanMetrics()
            val active = buildResult(snapSample, limit)
            // Samples are gathered before the active path is reported, but are only added to
            // buckets after onActiveChanged and recordRtt.
            val samples = if (shouldProbe) runProbe(limit) else emptyList()

            stats.onActiveChanged(now, active)
            snapSample.srmon?.let { recordRtt(it) }

            if (shouldProbe) {
                samples.forEach { sample ->
                    stats.rotateBucket()
                    stats.getCurrentBucket()?.add(sample)
                }
                // The time is stored only after every sample is added, so the next unforced call
                // within 15000 skips probing.
                lastProbeTimeUs = config.invoke() as Long
                forceFlag = false
            }
        } finally {
            mutex.unlock()
        }
    }

    companion object {
        /** Picks the active path: the SR pair of the snapshot, else the active IWAN server. */
        private fun buildResult(
            snapshot: FastSeriesSnapshot,
            limits: IwanPathMetrics?,
        ): ActiveIdentity {
            // An SR pair in the snapshot takes precedence over any IWAN active server; both pair
            // parts must be Numbers.
            val pair = snapshot.active
            if (pair != null) {
                return ActiveIdentity(
                    true,
                    PathKey(
                        PathKind.SR,
                        serverId = 0,
                        groupId = (pair.first as Number).toInt(),
                        srId = (pair.second as Number).toInt()
                    )
                )
            }
            val iwanActive = limits?.active
            return if (iwanActive != null) {
                ActiveIdentity(true, PathKey(PathKind.IWAN, serverId = iwanActive.serverId, groupId = 0, srId = 0))
            } else {
                // When neither source names an active path, the default ActiveIdentity is
                // returned.
                ActiveIdentity()
            }
        }
    }
}
