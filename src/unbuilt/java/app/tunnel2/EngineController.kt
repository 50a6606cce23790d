/*
 * Runs one SR group at a time and turns its live session data into path metrics. start() and
 * stop() swap the active SrGroupManager under a mutex. Each start launches a job that copies the
 * manager's state into stateFlow and runs the startup routine. The getters read the current
 * manager without the lock and return -1 or null when there is no manager, session or delivered
 * frame. collectCandidates and buildReport merge the pending groups with the active entry: the
 * active group lists all of its entries, and the other groups list only their primary entry.
 */
package app.tunnel2

import app.keepalive2.PathMetrics
import app.keepalive2.SrActive
import app.keepalive2.SrEntryMetric
import app.keepalive2.SrFullPathMetric
import app.keepalive2.SrGroupMetric
import app.keepalive2.SrPathMetrics
import app.login.MethodChannelHandler
import app.tunnel.SessionHandlerJob
import app.tunnel.TunnelSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.evmevik.SRGroup
import net.alletec.RecordState
import routing.Logger2
import java.util.concurrent.atomic.AtomicLong

class EngineController(
    private val scope: CoroutineScope,
    private val handler: MethodChannelHandler,
    private val connectionFactory: ConnectionFactory?,
) {
    @Volatile
    private var manager: SrGroupManager? = null

    @Volatile
    private var job: Job? = null

    @Volatile
    private var currentGroup: SRGroup? = null

    private val mutex = Mutex()

    private val events = MutableSharedFlow<EventChannel2>(replay = 0, extraBufferCapacity = 5)

    /**
     * Holds UnsetSentinel whenever no manager runs. Every reader treats any value other than
     * ActiveState as "no active entry".
     */
    private val stateFlow = MutableStateFlow<EngineState>(UnsetSentinel)

    private val generation = AtomicLong(0L)



    suspend fun start(group: SRGroup, sessionJob: SessionHandlerJob) {
        mutex.withLock {

            Logger2.logSwitch(this@EngineController, "SR switch: iWAN→SR", mapOf(
                "group_id" to group.id,
                "group_name" to group.name,
                "entry_count" to group.sr.size,
            ))

            // The fields are cleared before the old job is cancelled, so concurrent getters return
            // -1 or null instead of reading a manager that is being torn down.
            val oldJob = job
            val oldManager = manager
            job = null
            manager = null

            // Joining ensures the old mirror coroutine has stopped, so it cannot overwrite
            // stateFlow after the new manager begins publishing.
            oldJob?.cancelAndJoin()
            // Errors from shutting down the old manager are swallowed, so the new group still
            // starts.
            try { oldManager?.onStopActive2() } catch (_: Throwable) {}

            val mgr = SrGroupManager(
                scope, group, sessionJob,
            )
            manager = mgr
            this@EngineController.currentGroup = group
            generation.incrementAndGet()

            // The startup job also mirrors the manager's state, so the active entry is seen here
            // until stop() or the next start() cancels the job.
            job = scope.launch {
                launch { mgr.stateFlow.collect { stateFlow.value = it } }
                runStartup(mgr, this@EngineController)
            }
            mgr.start()
        }
    }

    suspend fun stop() {
        mutex.withLock {
            val oldJob = job
            val oldManager = manager
            job = null
            manager = null
            currentGroup = null

            // The job is cancelled and joined before stateFlow is reset, so a late write from the
            // mirror cannot replace UnsetSentinel.
            oldJob?.cancelAndJoin()

            try { oldManager?.onStopActive2() } catch (_: Throwable) {}

            stateFlow.value = UnsetSentinel
        }
    }

    /**
     * When the active entry's path has exactly one link, the value comes from the switch delay, if
     * that is at least 1. Otherwise it is the session's queue counter, and a negative or missing
     * counter gives -1.
     */
    suspend fun getQueueDepth(): Int {
        val currentManager = manager ?: return -1
        if (countGroupMembers() == 1) {
            val delay = getSwitchDelay()
            if (delay >= 1) return delay
        }
        val depth = currentManager.session?.counters?.queueDepth?.get() ?: -1L
        return if (depth >= 0) depth.toInt() else -1
    }

    suspend fun getPendingCount(): Int {
        val currentManager = manager ?: return -1
        // This follows the same one-link rule as getQueueDepth, but substitutes the frame latency.
        if (countGroupMembers() == 1) {
            val latency = getLatencyMs()
            if (latency >= 1) return latency
        }
        val pending = currentManager.session?.counters?.pendingCount?.get() ?: -1L
        return if (pending >= 0) pending.toInt() else -1
    }

    suspend fun getSignalStrength(): Int {
        val currentManager = manager ?: return -1
        val rs = RecordState()
        if (currentManager.session?.tryDeliver(rs) != true) return -1
        // A frame with mode -1 counts as having no signal. Otherwise type is masked to 0..255, so
        // a byte of -56 reads as 200.
        if (rs.mode == -1) return -1
        return rs.type.toInt() and 0xFF
    }

    suspend fun getLatencyMs(): Int {
        val currentManager = manager ?: return -1
        val rs = RecordState()
        if (currentManager.session?.tryDeliver(rs) != true) return -1
        val seq = rs.seq
        // A seq of 0, or one above Int.MAX_VALUE, gives -1 rather than a wrapped negative number.
        return if (seq != 0u && seq <= Int.MAX_VALUE.toUInt()) seq.toInt() else -1
    }

    suspend fun getSwitchDelay(): Int {
        val currentManager = manager ?: return -1
        val rs = RecordState()
        if (currentManager.session?.tryDeliver(rs) != true) return -1
        val seq = rs.seq
        // seq is divided by 1000 and floored at 1. For example, seq 2500 gives 2, and seq 400
        // gives 0, which is raised to 1.
        return if (seq != 0u && seq <= Int.MAX_VALUE.toUInt()) maxOf(1, (seq / 1000u).toInt()) else -1
    }

    /**
     * The ids are checked before and after the suspending read, and the manager is checked for
     * identity. If a start() or stop() happens in between, the result is null rather than a value
     * from another entry.
     */
    suspend fun verifyEntry(groupId: Int, entryId: Int): Int? {
        val currentManager = manager ?: return null
        val ids = currentIds() ?: return null
        if (ids.first != groupId || ids.second != entryId) return null
        val pending = getPendingCount()
        if (pending < 0) return null
        val idsAfter = currentIds() ?: return null
        if (idsAfter.first != groupId || idsAfter.second != entryId) return null
        if (manager != currentManager) return null
        return pending
    }

    fun currentIds(): Pair<Int, Int>? {
        val state = stateFlow.value
        val entry = (state as? ActiveState)?.entry ?: return null
        val groupId = currentGroup?.id ?: return null
        return groupId to entry.id
    }

    suspend fun collectCandidates(): List<SrSeriesIngress> {
        // An empty pending list returns at once, with no candidates.
        val cset = PermissionDeniedCreator.pendingGroups().ifEmpty { return emptyList() }
        val entry = (stateFlow.value as? ActiveState)?.entry
        val g = currentGroup
        val dActive = if (g != null && entry != null) g.id else null
        val activeRtt = if (dActive != null && entry != null) {
            verifyEntry(dActive, entry.id)
        } else null
        val out = mutableListOf<SrSeriesIngress>()
        for (groupIngress in cset) {
            val primary = groupIngress.sr.getOrNull(groupIngress.primaryIndex) ?: continue
            // Inactive groups only report their primary entry.
            val targets = if (dActive != null && groupIngress.id == dActive) {
                groupIngress.sr
            } else {
                listOf(primary)
            }
            for (target in targets) {
                val isActive = dActive != null && groupIngress.id == dActive
                        && entry != null && target.id == entry.id
                // The active entry uses the verified value. Other entries use the factory's
                // microsecond RTT and are left out when it is null, so with no factory only the
                // active entry can appear.
                if (isActive && activeRtt != null) {
                    out.add(SrSeriesIngress(groupIngress.id, target.id, activeRtt))
                } else {
                    val rtt = connectionFactory?.rttUs(groupIngress.id, target.localSrId)
                    if (rtt != null) {
                        out.add(SrSeriesIngress(groupIngress.id, target.id, rtt))
                    }
                }
            }
        }
        return out
    }

    /**
     * Returns the number of links on the active entry's path. The result is 0 when there is no
     * group, no active entry, the entry is not in the group, or the entry has no path.
     */
    fun countGroupMembers(): Int {
        val cset = currentGroup ?: return 0
        val entry = (stateFlow.value as? ActiveState)?.entry ?: return 0
        val group = cset.sr.firstOrNull { it.id == entry.id } ?: return 0
        return group.path?.links?.size ?: 0
    }

    suspend fun evaluateSwitch(): FastSeriesSnapshot {
        val entry = (stateFlow.value as? ActiveState)?.entry
        val g = currentGroup
        if (g == null || entry == null) {
            return FastSeriesSnapshot(active = null, srmon = null)
        }
        val groupId = g.id
        val active = groupId to entry.id
        val rs = RecordState()
        val hadFrame = manager?.session?.tryDeliver(rs) ?: false
        // srmon is set only when a frame was delivered and both seq and timestamp are positive.
        // Otherwise the snapshot carries just the active ids.
        val srmon = if (hadFrame && rs.seq > 0u && rs.timestamp > 0uL) {
            SrSeriesSrmon(
                groupId = groupId,
                entryId = entry.id,
                seq = rs.seq,
                type = rs.type.toInt() and 0xFF,
                timestampNanos = rs.timestamp,
            )
        } else null
        return FastSeriesSnapshot(active = active, srmon = srmon)
    }

    suspend fun buildReport(): SrPathMetrics? {
        val cset = PermissionDeniedCreator.pendingGroups().ifEmpty { return null }
        val entry = (stateFlow.value as? ActiveState)?.entry
        val g = currentGroup
        val dActive = if (g != null && entry != null) g.id else null
        val rs = RecordState()
        // A frame is requested only when there is an active entry, because only that entry can
        // carry full-path metrics.
        val hadFrame = if (entry != null) manager?.session?.tryDeliver(rs) ?: false else false
        // Refine the RTT for the active entry.
        val refinedRtt = if (dActive != null && entry != null) {
            verifyEntry(dActive, entry.id)
        } else null
        val groupMetrics = mutableListOf<SrGroupMetric>()
        for (s in cset) {
            val primary = s.sr.getOrNull(s.primaryIndex) ?: continue
            // Inactive groups only report their primary entry.
            val targets = if (dActive != null && s.id == dActive) {
                s.sr
            } else {
                listOf(primary)
            }
            val entryMetrics = mutableListOf<SrEntryMetric>()
            for (e in targets) {
                val isActive = dActive != null && s.id == dActive
                        && entry != null && e.id == entry.id
                // Unlike collectCandidates, a missing RTT becomes 0 here, so every target still
                // gets an entry.
                val udpRtt = connectionFactory?.rttMs(s.id, e.localSrId) ?: 0

                var rttUs = connectionFactory?.rttUs(s.id, e.localSrId) ?: 0
                var rttMs = udpRtt
                // The verified value is treated as microseconds. For example, 2500 gives 2 ms, and
                // 800 gives 0 ms, which is raised to 1 so a nonzero RTT never reports 0 ms.
                if (isActive && refinedRtt != null) {
                    rttUs = refinedRtt
                    rttMs = refinedRtt / 1000
                    if (rttUs > 0 && rttMs < 1) rttMs = 1
                }
                // Full-path metrics attach only to the active entry. A seq above Int.MAX_VALUE
                // maps to -1 and yields no metrics.
                val fp = if (isActive && hadFrame && rs.seq > 0u) {
                    val seq = if (rs.seq <= Int.MAX_VALUE.toUInt()) rs.seq.toInt() else -1
                    if (seq > 0) {
                        SrFullPathMetric(
                            latencyMs = maxOf(1, seq / 1000),
                            switchDelay = seq,
                            signalStrength = rs.type.toInt() and 0xFF,
                        )
                    } else null
                } else null
                entryMetrics.add(
                    SrEntryMetric(
                        entryId = e.id,
                        latencyMs = rttMs,
                        latencyUs = rttUs,
                        fullPathMetrics = fp,
                    )
                )
            }
            groupMetrics.add(SrGroupMetric(groupId = s.id, entries = entryMetrics))
        }
        // The result is null only when nothing is active and no group produced metrics. An empty
        // group list is sent as null.
        if (dActive == null && groupMetrics.isEmpty()) return null
        val activeField = if (dActive != null && entry != null) {
            SrActive(groupId = dActive, entryId = entry.id)
        } else null
        return SrPathMetrics(
            active = activeField,
            groups = groupMetrics.ifEmpty { null },
        )
    }

    suspend fun fetchSnapshot(): PathMetrics? {
        // The iwan part comes from the tunnel session's limit snapshot. The result is null only
        // when both parts are null.
        val limit = (handler.session as TunnelSession).buildLimitSnapshot()
        val sr = buildReport()
        if (limit == null && sr == null) return null
        return PathMetrics(iwan = limit, sr = sr)
    }
}
