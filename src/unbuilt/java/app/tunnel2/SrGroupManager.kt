/*
 * Runs failover across the entries of one SR group. start orders the entries with the primary
 * first, builds an OrderSyncer over them and mirrors its state into stateFlow. The OrderSyncer
 * calls back into onAttemptStart to build a runtime through the factory, into awaitRxEvidence to
 * check that the runtime receives SR frames, and into onStopActive to close the current runtime.
 * Each started runtime gets a watcher job that reports its termination to the machine, tagged with
 * the machine's generation at start time. stop clears the shared fields under the lock, then tears
 * everything down outside it.
 */
package app.tunnel2

import routing.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.evmevik.SREntry
import net.evmevik.SRGroup

class SrGroupManager(
    private val scope: CoroutineScope,
    private val group: SRGroup,
    private val runtimeFactory: suspend (SREntry) -> AttemptResult
) {
    val events = MutableSharedFlow<SteeringEvent>()
    val stateFlow = MutableStateFlow<SrGroupState>(SrGroupState.Idle)
    /**
     * Non-null only between start and stop; onAttemptStart reads it to detect a stop that happened
     * mid-attempt.
     */
    private var stateMachine: OrderSyncer? = null
    @Volatile
    private var activeSession: SRRuntime? = null
    /**
     * Watches the active runtime for termination; only one watcher exists at a time.
     */
    private var pendingJob: Job? = null
    private var monitorJob: Job? = null

    fun start() {
        synchronized(this) {
            // A second start while running does nothing.
            if (stateMachine != null) {
                return
            }
            val entries = group.entries
            // Try the primary entry first, then the rest in their configured order.
            val ordered = if (entries.isEmpty()) {
                emptyList()
            } else {
                // Example: with four entries and primaryIndex 2 the order is e2, e3, e0, e1; an
                // index of -1 or 7 falls back to 0 and keeps the original order.
                val primary = group.primaryIndex.takeIf { it >= 0 && it < entries.size } ?: 0
                entries.drop(primary) + entries.take(primary)
            }
            val machine = OrderSyncer(
                scope = scope,
                entries = ordered,
                onAttempt = ::onAttemptStart,
                onStopActive = ::onStopActive,
                awaitRx = ::awaitRxEvidence
            )
            stateMachine = machine
            // Launched before machine.start(), so the states the machine reports from then on
            // reach stateFlow.
            monitorJob = scope.launch {
                machine.state.collect { stateFlow.value = it }
            }
            machine.start()
        }
    }

    suspend fun stop() {
        val machine: OrderSyncer?
        val monitor: Job?
        synchronized(this) {
            machine = stateMachine
            stateMachine = null
            monitor = monitorJob
            monitorJob = null
        }
        // The machine stops first so no new attempt begins; the watcher is cancelled before the
        // session is closed.
        machine?.stop()
        monitor?.cancelAndJoin()
        pendingJob?.cancelAndJoin()
        pendingJob = null
        // Close errors are swallowed so that stop still clears the session and resets the state.
        try {
            activeSession?.close("group session stopped")
        } catch (_: Throwable) {
        }
        activeSession = null
        // Set after the mirror job is cancelled, so it cannot be overwritten.
        stateFlow.value = SrGroupState.Idle
    }

    private suspend fun onAttemptStart(entry: SREntry): AttemptResult {
        // A throwing factory counts as a failed attempt.
        val result = try {
            runtimeFactory(entry)
        } catch (_: Throwable) {
            AttemptResult.Failed
        }
        // Failed and any other non-Started result is passed back unchanged.
        val started = result as? AttemptResult.Started ?: return result
        val runtime = started.runtime
        // If stop ran while the factory was suspended, the runtime is closed and the attempt is
        // reported as Failed instead of watched.
        val machine = stateMachine
        if (machine == null) {
            try {
                runtime.close("group session stopped")
            } catch (_: Throwable) {
            }
            return AttemptResult.Failed
        }
        activeSession = runtime
        val generation = machine.generation
        // Replaces the watcher of any earlier runtime.
        pendingJob?.cancel()
        pendingJob = scope.launch {
            runtime.awaitTermination()
            // The generation captured at start travels with the loss report, tying it to this
            // attempt.
            stateMachine?.onRuntimeLost(generation)
        }
        return AttemptResult.Started(runtime)
    }

    private suspend fun awaitRxEvidence(runtime: SRRuntime): Boolean {
        if (runtime.hasSrFrame()) {
            return true
        }
        // Poll every 100 ms, at most 100 times, until an SR frame shows up or the runtime is gone.
        var polls = 0
        // Worst case about 10 seconds (100 polls of 100 ms); a closed runtime ends the wait early.
        while (polls < 100) {
            delay(100L)
            polls++
            if (runtime.hasSrFrame()) {
                return true
            }
            if (runtime.isClosed()) {
                break
            }
        }
        // A failing lastPanic gives null, logged as -1 in each panic field.
        val panic = runCatching { runtime.connection.lastPanic() }.getOrNull()
        Logger2.log(
            this,
            "SR candidate verification failed (no SR frame)",
            mapOf(
                "group_id" to group.id,
                "entry_id" to runtime.entryId,
                "polls" to polls,
                "panic_sid" to (panic?.sid ?: -1L),
                "panic_path" to (panic?.path ?: -1L),
                "panic_pkt_type" to (panic?.pktType ?: -1L)
            ),
            null
        )
        return false
    }

    private suspend fun onStopActive() {
        // The watcher is cancelled before the close, so closing this session is not reported as a
        // lost runtime.
        pendingJob?.cancelAndJoin()
        pendingJob = null
        val session = activeSession
        activeSession = null
        if (session != null) {
            try {
                session.close("group session swapping owners")
            } catch (_: Throwable) {
            }
        }
    }
}
