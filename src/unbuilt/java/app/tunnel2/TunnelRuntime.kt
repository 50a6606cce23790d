package app.tunnel2

import android.system.ErrnoException
import android.system.OsConstants
import app.sytetec.DnsEngine
import app.sytetec.VerdictType
import app.keepalive.ConfigDecryptor
import app.keepalive.TaggedHolder
import app.transport.HeartbeatManager
import app.tunnel.EchoPacketHandler
import app.tunwrite.WriteFailureClassifier
import com.pelvafen.client.protocol.segrt.SegmentRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import net.alletec.ProbeTracker
import net.alletec.RecordState
import net.alletec.ResultCode
import routing.Logger2

class TunnelRuntime(
    scope: CoroutineScope,
    val transport: TaggedHolder,
    val tunDevice: ConfigDecryptor,
    val session: SegmentRuntime,
    val peerLink: ProbeTracker?,
    val entryId: Int,
    val mtu: Int,
    val stats: TaggedHolder,
    val channel: HeartbeatManager,
    val controlHandler: EchoPacketHandler,
    val packetFilter: DnsEngine?,
    ioDispatcher: CoroutineDispatcher,
) {
    /** Supervisor job of this runtime, a child of the caller's job; cancelled by [die]. */
    val failureHandler = SupervisorJob(scope.coroutineContext.job)
    /**
     * Uses the caller's context with failureHandler as the job, so die() or the caller's cancel
     * stops every launched loop.
     */
    val scope: CoroutineScope = CoroutineScope(
        scope.coroutineContext + failureHandler + ioDispatcher
    )

    /** Serializes packet sends on the transport. */
    private val receiveMutex = Mutex()

    /** Held during shutdown to serialize lifecycle transitions. */
    private val lifecycleMutex = Mutex()

    /** Serializes TUN write() calls to prevent interleaving on the same fd. */
    private val sendMutex = Mutex()

    /** Last write failure detail; reported in the death reason when a
     *  write turns out fatal. */
    val writeError = java.util.concurrent.atomic.AtomicReference<String?>(null)

    /** Lifecycle state: Idle until [start], then Active, then Dead once
     *  [die] runs (dead runtimes stay dead). */
    val stateFlow: MutableStateFlow<RuntimeState> = MutableStateFlow(RuntimeState.Idle)

    /** Single-shot death reason. `null` = alive; non-null = first [die]
     *  caller's reason string. Set atomically via compareAndSet so only the
     *  first caller's emission reaches stateFlow. */
    val deathReason = java.util.concurrent.atomic.AtomicReference<String?>(null)

    /**
     * Set by packetHandler while session.process runs, then read and cleared by receiveLoop on the
     * same coroutine.
     */
    private var pendingPacket: ByteArray? = null

    /**
     * Passed to session.process for every data record, so it is built once per runtime.
     */
    val packetHandler = TaggedHolder(27, this)

    private suspend fun tunReadLoop() {
        val buf = ByteArray(mtu)
        try {
            // The loop also ends when die() cancels failureHandler, which makes scope inactive.
            while (scope.isActive) {
                val n = try {
                    // tunRead blocks; runInterruptible lets cancellation
                    // interrupt the blocked IO thread.
                    runInterruptible(Dispatchers.IO) { tunDevice.tunRead(buf) }
                } catch (_: kotlinx.coroutines.CancellationException) { return
                } catch (e: Throwable) {
                    die("tun read failed: ${e.message}"); return
                }
                // A read of zero or fewer bytes is treated as the device being gone, not as an
                // empty packet to skip.
                if (n <= 0) { die("tun read returned $n"); return }
                tunReadsOk++
                stats.tunnelSession.rxBytes.addAndGet(n.toLong())
                // Copied because buf is reused on the next read while the packet may still be held
                // by the filter or the session.
                val packet = buf.copyOfRange(0, n)

                val filter = packetFilter
                if (filter != null) {
                    val verdict = filter.evaluate(packet)
                    if (verdict.type != VerdictType.PASSTHROUGH) {
                        // Anything but a pass-through skips encapsulation; an
                        // injected response is sent on its own coroutine.
                        if (verdict.type == VerdictType.RESPONSE_INJECTED) {
                            // The injected reply goes to the TUN device through the same
                            // serialized write path, so it can't interleave with writes from
                            // receiveLoop.
                            verdict.reply?.let { scope.launch { sendPacket(it) } }
                        }
                        continue
                    }
                }

                val deliverWrites = try {
                    session.deliver(packet)
                } catch (_: kotlinx.coroutines.CancellationException) { return
                } catch (e: Throwable) { continue }

                for (encrypted in deliverWrites) {
                    try {
                        receiveMutex.withLock {
                            transport.sendPacket(encrypted)
                        }
                    } catch (_: kotlinx.coroutines.CancellationException) { return
                    } catch (e: Throwable) {
                        // Any send failure on the transport ends the runtime, unlike TUN write
                        // failures, which can be transient.
                        die("transport send failed: ${e.message}"); return
                    }
                }
            }
        } catch (_: kotlinx.coroutines.CancellationException) {
            // Cancellation just ends the loop.
        }
    }

    /** Once a second, polls [probe] for a tick to send to the peer and dies
     *  when the probe reports the peer as expired. */
    private suspend fun checkPeerAliveness(probe: ProbeTracker) {
        try {
            while (scope.isActive) {
                kotlinx.coroutines.delay(1000)
                // die() is reached via the alive flag extracted up front, so a
                // throw while polling or sending can't mask a real timeout.
                var alive = false
                // The probe is read before the send, so a send failure in the same tick still
                // leads to the death check below.
                try {
                    alive = probe.hasExpired()
                    probe.poll(alive)?.let { tick ->
                        val pkt = session.encodeTick(tick)
                        receiveMutex.withLock { transport.sendPacket(pkt) }
                    }
                } catch (_: kotlinx.coroutines.CancellationException) { return
                } catch (_: Throwable) {
                    // ignore per-tick encapsulate/send failures; the
                    // alive-check above is the authoritative kill switch.
                }
                // hasExpired() returning true means the peer has expired; the variable name reads
                // the other way round.
                if (alive) { die("srmon peerdown"); return }
            }
        } catch (_: kotlinx.coroutines.CancellationException) {
            // Cancellation just ends the loop.
        }
    }

    private suspend fun receiveLoop() {
        try {
            while (scope.isActive) {
                val response = try { transport.receivePacket() }
                    catch (_: kotlinx.coroutines.CancellationException) { return }
                    catch (e: Throwable) { die("transport receive failed: ${e.message}"); return }
                if (response.isEmpty()) continue
                val tag = response[0].toInt() and 0xFF
                // Tag 0x28 marks a data record for the session; every other first byte, including
                // the ones below, goes to controlHandler.
                if (tag == 0x28) {
                    // Cleared before process() so a packet left over from an earlier record can
                    // never be written twice; packetHandler may set it during the call.
                    pendingPacket = null
                    val deliverResult = try { session.process(response, packetHandler) }
                        catch (_: kotlinx.coroutines.CancellationException) { return }
                        catch (e: Throwable) { continue }
                    // Only a delivered message resets the peer-death clock.
                    if (deliverResult == ResultCode.Delivered) {
                        peerLink?.recordTime()
                    }
                    // Nothing to write when the record carried no packet for the TUN device, or
                    // process() left it unset.
                    val pkt = pendingPacket ?: continue
                    pendingPacket = null
                    // Only a FATAL write ends the loop; a TRANSIENT failure drops this one packet
                    // and keeps receiving.
                    if (writePacket(pkt)) return
                } else {
                    try {
                        controlHandler(response)
                    } catch (_: kotlinx.coroutines.CancellationException) { return
                    } catch (_: Throwable) { /* ignore control handler errors */ }
                }
            }
        } catch (_: kotlinx.coroutines.CancellationException) {
            // Cancellation just ends the loop.
        }
    }

    /**
     * Classify a write outcome:
     *   - FATAL: the runtime dies and the reader stops.
     *   - TRANSIENT: a single packet was dropped; the caller keeps
     *     decrypting + writing subsequent packets.
     */
    private enum class WriteResult { OK, TRANSIENT, FATAL }

    /** Count of TUN writes that succeeded since the runtime came up. */
    private var tunWritesOk = 0
    /** Count of TUN writes that failed (any class). */
    private var tunWritesFailed = 0
    /** Consecutive failures since the last successful write; 20 in a row
     *  escalate any failure to fatal. Accessed only under [sendMutex]. */
    private var consecutiveFailures = 0
    /** Count of TUN reads that produced data. Used in [die] for diagnostics:
     *  a "reads_ok=N" entry alongside death_reason helps distinguish
     *  "TUN silent after N packets" from "TUN silent from the start". */
    private var tunReadsOk = 0

    /** Write a packet to the TUN device with failure-class handling.
     *  Returns true if the reader should exit (FATAL only). */
    private suspend fun writePacket(packet: ByteArray): Boolean = when (sendPacket(packet)) {
        WriteResult.OK -> {
            stats.tunnelSession.txBytes.addAndGet(packet.size.toLong())
            false
        }
        WriteResult.TRANSIENT -> false
        WriteResult.FATAL -> {
            die("SR TUN write failed: ${writeError.get() ?: "<no detail>"}")
            true
        }
    }

    /** Serialized TUN write with failure classification.
     *
     *   - FATAL_DEVICE: FATAL.
     *   - any other class: TRANSIENT, so the caller keeps decrypting and
     *     writing subsequent packets.
     *
     * Escalation: once [consecutiveFailures] reaches 20, any other class
     * is treated as FATAL too.
     */
    private suspend fun sendPacket(packet: ByteArray): WriteResult =
        sendMutex.withLock {
            return@withLock try {
                // Runs under sendMutex, so consecutiveFailures and the counters are changed by one
                // writer at a time.
                runInterruptible(Dispatchers.IO) { tunDevice.tunWrite(packet) }
                tunWritesOk++
                consecutiveFailures = 0
                WriteResult.OK
            } catch (e: kotlinx.coroutines.CancellationException) { throw e
            } catch (e: Throwable) {
                val writeClass = WriteFailureClassifier.classify(e)
                tunWritesFailed++
                consecutiveFailures++
                // Escalate to fatal if (a) the classifier says FATAL itself, or
                // (b) 20 consecutive failures happened without a single
                // successful write — the path is stuck.
                val escalated =
                    writeClass != WriteClass.FATAL_DEVICE &&
                        consecutiveFailures >= 20
                // For example, 19 transient failures stay TRANSIENT; the 20th in a row becomes
                // FATAL whatever its class.
                val isFatal = writeClass == WriteClass.FATAL_DEVICE || escalated
                // Surface the most actionable error message: prefer errno-
                // bearing ErrnoException, fall back to the deepest cause.
                val rootCause = generateSequence(e) { it.cause }
                    .filterIsInstance<android.system.ErrnoException>()
                    .firstOrNull()
                    ?: generateSequence(e) { it.cause }.last()
                val reason = "${rootCause::class.java.simpleName}: " +
                    "${rootCause.message ?: "<null>"} (class=$writeClass, " +
                    "len=${packet.size}, mtu=$mtu, " +
                    "ok_before=$tunWritesOk, " +
                    "consecutive_failures=$consecutiveFailures" +
                    (if (escalated) ", escalated=streak>=20" else "") + ")"
                // Kept so that writePacket can put the detail of the failure that proved fatal
                // into the death reason.
                writeError.set(reason)
                val details = buildFailureDetails(packet, e, isFatal, writeClass, escalated)
                Logger2.error(
                    this,
                    "SR TUN write failed",
                    context = details,
                )
                // Counters and logging are done for every failure; only the result tells the
                // caller whether to stop.
                if (isFatal) WriteResult.FATAL else WriteResult.TRANSIENT
            }
        }

    /**
     * Has this segment fully drained (either never had pending fallback
     * or got a reply)?
     */
    fun isDrained(): Boolean {
        val link = peerLink ?: return true
        // Drained when no fallback time was ever recorded (0) or when any reply has been seen
        // since (non-zero).
        return link.fallbackTime.get() == 0L || link.lastReplyTime.get() != 0L
    }

    /**
     * With no peer link, the peer is never reported down.
     */
    suspend fun checkPeerDown(): Boolean = peerLink?.hasExpired() ?: false

    fun die(reason: String) {
        // Only the first reason is logged and kept; later calls, from either loop or from
        // shutdown, return at once.
        if (!deathReason.compareAndSet(null, reason)) return // first death wins
        Logger2.warn(
            this,
            "SR runtime dead",
            context = mapOf(
                "entry_id" to entryId,
                "reason" to reason,
                "cleanup_started" to lifecycleMutex.isLocked,
                "cleanup_done" to cleanupDone,
                "reader_active" to (readerJob?.isActive == true),
                "writer_active" to (writerJob?.isActive == true),
                "tun_reads_ok" to tunReadsOk,
                "tun_writes_ok" to tunWritesOk,
                "tun_writes_failed" to tunWritesFailed,
            ),
        )
        // Set before the cancel, so observers see Dead even while loops are still unwinding.
        stateFlow.value = RuntimeState.Dead
        // Cancel the runtime's job so the sibling tunReadLoop / receiveLoop
        // coroutines stop.
        failureHandler.cancel(CancellationException("runtime dead: $reason"))
    }

    /**
     * Hands [record] to the peer link; returns false when there is none.
     */
    suspend fun tryDeliver(record: RecordState): Boolean {
        val link = peerLink ?: return false
        link.fillStats(record)
        return true
    }

    // ---- Per-runtime owned coroutines -------------------------------------
    //
    // Each runtime owns up to three jobs (reader, writer, watchdog) that
    // `start()` launches on `scope`. `shutdown()` stops them in order:
    //
    //   1. die() flips state and cancels the runtime's job.
    //   2. channel.stop(), then channel.scope is cancelled.
    //   3. The transport is closed.
    //   4. readerJob/writerJob/watchdogJob.cancel().
    //   5. Wait up to 200ms for the jobs to finish.

    var readerJob: kotlinx.coroutines.Job? = null
    var writerJob: kotlinx.coroutines.Job? = null
    var watchdogJob: kotlinx.coroutines.Job? = null

    /** Idempotency guard: shutdown() cancels/awaits child coroutines once. */
    var cleanupDone = false

    /** Launch reader + writer + watchdog jobs. */
    fun start(): Boolean {
        val isIdle = stateFlow.value == RuntimeState.Idle
        // A runtime starts once; a Dead runtime is never moved back to Active.
        if (!isIdle) return false
        stateFlow.value = RuntimeState.Active
        // Record the activation moment once, when the probe's clock reports
        // one; compareAndSet(0, now) keeps an earlier timestamp in place.
        val probe = peerLink
        if (probe != null) {
            val now = probe.clock()
            // A clock reading of zero or less is not stored, since zero in fallbackTime means
            // "never set".
            if (now > 0L) {
                // compareAndSet keeps the first recorded time if one was set before.
                probe.fallbackTime.compareAndSet(0L, now)
            }
        }
        readerJob = scope.launch { tunReadLoop() }
        writerJob = scope.launch { receiveLoop() }
        // The peer-death watchdog only runs when there is a peer link.
        if (probe != null) watchdogJob = scope.launch { checkPeerAliveness(probe) }
        // Started after the loops are launched, so the loops exist once the channel is running.
        channel.start()
        return true
    }

    /** Cancel + await all owned coroutines with a bounded barrier.
     *  Idempotent: second and subsequent calls are no-ops. */
    suspend fun shutdown(reason: String) {
        lifecycleMutex.withLock {
            // Returns inside withLock, so the mutex is released and later calls do nothing.
            if (cleanupDone) return
            // die() is a no-op when a loop already died; its cancel is what stops the loops.
            die(reason)
            try {
                channel.stop()
                channel.scope.cancel()
            } catch (_: Throwable) { /* best-effort */ }
            try {
                // Closing the transport unblocks a receivePacket() that cancellation alone might
                // not interrupt.
                transport.close()
            } catch (_: Throwable) { /* best-effort */ }
            readerJob?.cancel()
            writerJob?.cancel()
            watchdogJob?.cancel()
            // Wait for everyone to finish, bounded to 200ms.
            withTimeout(200) {
                listOfNotNull(readerJob, writerJob, watchdogJob).forEach { it.join() }
            }
            // Reached only when every job has joined in time.
            cleanupDone = true
        }
    }

    /**
     * Compose the structured `context` map logged with a failed TUN write:
     * the failure classification, counters, runtime state, the session's
     * last decapsulation info and a decoded IP header.
     */
    fun buildFailureDetails(
        pkt: ByteArray,
        e: Throwable,
        isFatal: Boolean,
        writeClass: WriteClass,
        escalated: Boolean,
    ): LinkedHashMap<String, Any?> = LinkedHashMap<String, Any?>().apply {
        // The first ErrnoException in the cause chain, if any.
        val errnoException = generateSequence(e) { it.cause }
            .filterIsInstance<ErrnoException>()
            .firstOrNull()
        put("entry_id", entryId)
        put("classified", if (isFatal) "FATAL" else "TRANSIENT")
        put("write_class", writeClass.name)
        put("escalated_by_streak", escalated)
        put("consecutive_failures", consecutiveFailures)
        put("pkt_len", pkt.size)
        put("mtu", mtu)
        put("oversize_vs_mtu", pkt.size > mtu)
        put("exception_class", e::class.java.name)
        put("message", e.message ?: "<null>")
        // ErrnoException.errno is an Int kernel code; -1 when there is none.
        put("errno", errnoException?.errno ?: -1)
        // OsConstants.errnoName(int) returns null for unknown codes.
        put(
            "errno_name",
            if (errnoException != null) OsConstants.errnoName(errnoException.errno) ?: "<unknown>" else "<none>",
        )
        // cause_class / cause_message always present.
        put("cause_class", e.cause?.let { it::class.java.name } ?: "<none>")
        put("cause_message", e.cause?.message ?: "<none>")
        put("writes_ok_before", tunWritesOk)
        put("writes_failed_total", tunWritesFailed)
        put("state", stateFlow.value.name)
        put("death_reason", deathReason.get() ?: "<alive>")
        put("reader_active", readerJob?.isActive == true)
        put("tun_reads_ok", tunReadsOk)

        // Details of the session's last decapsulation, when it has them.
        session.decapInfo?.let { di ->
            put("decap_path", di.path)
            put("decap_inner_type", "0x%02x".format(di.innerType))
            put("decap_outer_algo_wire", di.outerAlgo)
            put("decap_pad_len", di.padLen)
            put("decap_ciphertext_len", di.ciphertextLen)
            put("decap_after_decrypt_len", di.afterDecryptLen)
            put("decap_delivered_len", di.deliveredLen)
            put("decap_first_byte", "0x%02x".format(di.firstByte))
            // Derived fields: whether the delivered length is a non-zero
            // multiple of 16, and whether the first byte's version nibble is
            // neither IPv4 nor IPv6.
            put("decap_delivered_block_aligned",
                di.deliveredLen > 0 && di.deliveredLen % 16 == 0)
            // The version nibble is the top 4 bits; for example, 0x45 gives 4 and 0x60 gives 6,
            // and anything else is flagged.
            put("decap_looks_non_ip", (di.firstByte ushr 4) !in setOf(0x04, 0x06))
        }

        // Decode IP header — only when len ≥ 20. IPv4 needs the 20-byte
        // header, IPv6 its 40-byte header.
        if (pkt.size >= 20) {
            val vhl = pkt[0].toInt() and 0xFF
            val ipver = vhl ushr 4
            put("ip_version", ipver)
            when (ipver) {
                4 -> {
                    // Total length is big-endian in bytes 2 and 3; for example, 0x05 0xDC gives
                    // 1500.
                    val total = ((pkt[2].toInt() and 0xFF) shl 8) or
                        (pkt[3].toInt() and 0xFF)
                    val flft = ((pkt[6].toInt() and 0xFF) shl 8) or
                        (pkt[7].toInt() and 0xFF)
                    put("ipv4_total_len", total)
                    // False when the buffer holds more or fewer bytes than the header claims.
                    put("ipv4_len_matches_buffer", total == pkt.size)
                    put("ipv4_protocol", pkt[9].toInt() and 0xFF)
                    // Bytes 6 and 7 hold the flags in the top 3 bits and a 13-bit fragment offset;
                    // 0x4000 is don't-fragment and 0x2000 is more-fragments.
                    put("ipv4_dont_fragment", (flft and 0x4000) != 0)
                    put("ipv4_more_fragments", (flft and 0x2000) != 0)
                    put("ipv4_frag_offset", flft and 0x1FFF)
                }
                6 -> {
                    if (pkt.size >= 40) {
                        // The IPv6 payload length in bytes 4 and 5 leaves out the 40-byte fixed
                        // header.
                        val payloadLen = ((pkt[4].toInt() and 0xFF) shl 8) or
                            (pkt[5].toInt() and 0xFF)
                        put("ipv6_payload_len", payloadLen)
                        // The next header is byte 6; on IPv4 the protocol field at byte 9 plays
                        // this role.
                        put("ipv6_next_header", pkt[6].toInt() and 0xFF)
                    }
                }
            }
        }
    }
}
