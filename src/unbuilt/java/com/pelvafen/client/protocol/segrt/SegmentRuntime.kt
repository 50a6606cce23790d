/*
 * Wraps inner IP packets in SR frames for one tunnel and unwraps frames coming back. Outbound,
 * encapsulate runs classify to settle IPv6, inner cipher, outer AES and splitting, then buildFrame
 * writes one frame or buildFragments writes two. Inbound, handleInbound checks the SR header, the
 * link list, fragId, sessionNo and version, then routes to handleSingle, handleFragmented (through
 * the shared reassembler), handleKeepalive or handleKeepaliveAck. Delivered payloads land in the
 * sink's TunnelRuntime.lastPacket and in lastFragment, and keepalive replies leave through
 * sink.send. The sequence counter, the reassembler and the drop counters persist across calls and
 * are used under one mutex.
 */
package com.pelvafen.client.protocol.segrt

import app.keepalive.AesCipher
import app.keepalive.TaggedHolder
import net.alletec.CipherMode
import net.alletec.CryptoConfig
import net.alletec.DecryptResult
import net.alletec.DropCounters
import net.alletec.FragmentInfo
import net.alletec.PacketClass
import net.alletec.ProbeTracker
import net.alletec.ResultCode
import net.alletec.RxsmKey
import net.alletec.Sequence
import net.alletec.SrmonPkt
import net.alletec.TickResult
import packet.PacketType
import parser.HeaderParser
import app.tunnel2.TunnelRuntime
import kotlinx.coroutines.sync.Mutex
import javax.crypto.IllegalBlockSizeException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Per-tunnel segment runtime: builds and parses SR frames, splits oversized
 * packets into two fragments, reassembles inbound fragments and answers
 * keepalives. A single mutex guards the inbound, outbound and counter paths.
 */
class SegmentRuntime(
    private val version: UByte,
    private val aes: AesCipher?,
    private val crypto: CryptoConfig,
    private val payloadMtu: Int,
    private val forwardLinks: List<UInt>,
    private val fragId: UShort,
    private val sessionNo: UInt,
    private val probe: ProbeTracker?,
    // session id written into probe frames and checked on keepalive acks
    private val sessionIdSeed: UInt,
    // clock read when a keepalive ack is recorded
    private val clock: () -> Long,
) {
    /**
     * forwardLinks must hold 1 to 6 entries because lookupKey copies them into a fixed six-slot
     * array, and payloadMtu must be positive because it is the split point and size limit in
     * classify and buildFragments.
     */
    init {
        require(forwardLinks.size in 1..6) {
            "forwardLinks size ${forwardLinks.size} not in [1,6]"
        }
        require(payloadMtu > 0) { "payloadMtu must be > 0" }
    }

    // guards the inbound, outbound and counter paths
    private val mutex = Mutex()

    /**
     * Fragment sequence source shared by every encapsulate call; only buildFragments advances it.
     */
    private val seq = Sequence(0)
    /**
     * Keeps partial fragments between inbound calls, so it is only touched from handleInbound
     * while the mutex is held.
     */
    private val reassembler = FragmentReassembler()

    // counters
    var mismatchCount: Long = 0
        private set
    var fragMismatch: Long = 0
        private set
    var unknownTypeCount: Long = 0
        private set
    /**
     * Volatile so it can be read without the mutex; handleSingle and handleFragmented overwrite it
     * with details of the last payload they handed to the sink.
     */
    @Volatile var lastFragment: FragmentInfo? = null
        private set

    /**
     * Takes the mutex so the three values come from one moment; the counters only change inside
     * handleInbound under the same lock.
     */
    suspend fun snapshotCounters(): DropCounters = mutex.lock().run {
        try {
            DropCounters(mismatchCount, fragMismatch, unknownTypeCount)
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Builds the outgoing probe frame:
     *   SR header ‖ inner header ‖ 40 B body (echo timing ‖ "SRID" + session id ‖ srmon payload)
     */
    fun encodeProbeHeader(tick: TickResult): ByteArray {
        // Takes no lock and reads only constructor fields. The result is the SR header plus 48
        // bytes, exactly the minimum that handleKeepalive and handleKeepaliveAck accept.
        val pkt = tick.pkt
        // echo body, little endian
        val body = ByteArray(40)
        // 8 + 4 + 4 + 4 = 20 bytes, filling body offsets 0 to 19.
        val timing = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
        timing.putLong(tick.echoTickUs)
        timing.putInt(tick.curDelayUs)
        timing.putInt(tick.minDelayUs)
        timing.putInt(tick.maxDelayUs)
        System.arraycopy(timing.array(), 0, body, 0, 20)
        // 8 B session tag: "SRID" + session id
        val tag = ByteArray(8)
        tag[0]='S'.code.toByte(); tag[1]='R'.code.toByte(); tag[2]='I'.code.toByte(); tag[3]='D'.code.toByte()
        // The session id lands big endian in tag bytes 4 to 7, which are body bytes 24 to 27.
        ByteBuffer.wrap(tag, 4, 4).order(ByteOrder.BIG_ENDIAN).putInt(sessionIdSeed.toInt())
        System.arraycopy(tag, 0, body, 20, 8)
        // srmon payload 12 B
        System.arraycopy(pkt.encode(), 0, body, 28, 12)
        // Build SR header
        val segmentFrame = SegmentFrame(
            (forwardLinks.size - 1).toByte(),
            forwardLinks.size.toByte(),
            0u, 0u,
            forwardLinks,
        )
        // Version 0 and pad 0, so no segment AES is applied; keepalive types pass the receiver's
        // version guard whatever its version.
        val header = segmentFrame.encode()
        // inner header (keepalive request type, no cipher) + body
        val out = ByteArray(header.size + 8 + body.size)
        System.arraycopy(header, 0, out, 0, header.size)
        // Type 21 is dispatched to handleKeepalive on receipt; fragId and sessionNo match data
        // frames so the peer's fragMismatch check passes.
        out[header.size] = 21
        out[header.size + 1] = 0 // ciphertext_type = NONE
        ByteBuffer.wrap(out, header.size + 2, 2).order(ByteOrder.BIG_ENDIAN)
            .putShort(fragId.toShort())
        ByteBuffer.wrap(out, header.size + 4, 4).order(ByteOrder.BIG_ENDIAN)
            .putInt(sessionNo.toInt())
        System.arraycopy(body, 0, out, header.size + 8, body.size)
        return out
    }

    /**
     * Inbound dispatch entry: validates the SR and inner headers, then hands the
     * packet to the single, fragment or keepalive handler.
     */
    suspend fun handleInbound(packet: ByteArray, sink: TaggedHolder): ResultCode = mutex.lock().run {
        // Holds the mutex through the handler too. kotlinx Mutex is not reentrant, so anything
        // reached from here that called encapsulate, snapshotCounters or handleInbound on this
        // instance would suspend forever. return@run only leaves the lambda, and the finally block
        // still unlocks.
        try {
            // 1. parse SR header
            val (header, srLen) = try {
                // Parse failures drop the packet without touching any counter.
                SrHeaderParser.parse(packet)
            } catch (_: SegrtException) {
                return@run ResultCode.Dropped
            } catch (_: IllegalArgumentException) {
                return@run ResultCode.Dropped
            }
            // 2. the inbound link list must be ours in reverse order
            if (header.forwardLinks.asReversed() != forwardLinks) {
                // Example: if ours is [A, B, C], the inbound header must list [C, B, A]; anything
                // else counts as a mismatch.
                mismatchCount++
                return@run ResultCode.Dropped
            }
            // 3. inner header parse
            val inner = packet.copyOfRange(srLen, packet.size)
            // The 8-byte inner header is type, cipher, fragId (2 bytes) and sessionNo (4 bytes),
            // both big endian.
            if (inner.size < 8) return@run ResultCode.Dropped
            val packetType = inner[0]
            val fragIdRead = ((inner[2].toInt() and 0xFF) shl 8) or (inner[3].toInt() and 0xFF)
            val sessionNoRead = ((inner[4].toUInt() and 0xFFu) shl 24) or
                ((inner[5].toUInt() and 0xFFu) shl 16) or
                ((inner[6].toUInt() and 0xFFu) shl 8) or
                (inner[7].toUInt() and 0xFFu)
            // Both ids must equal this runtime's values; either one differing bumps fragMismatch.
            if (fragIdRead != fragId.toInt() || sessionNoRead != sessionNo) {
                fragMismatch++
                return@run ResultCode.Dropped
            }
            // 4. version guard; keepalive request/ack pass with any version
            if (header.version > 2u) return@run ResultCode.Dropped
            // Versions 0 to 2 are accepted. Example: local version 1 and inbound version 2 drops a
            // type 20 frame but passes types 21 and 22.
            if (header.version != version &&
                packetType != 21.toByte() &&
                packetType != 22.toByte()
            ) {
                return@run ResultCode.Dropped
            }
            // 5. dispatch
            when (packetType) {
                20.toByte() -> handleSingle(inner, header, sink)
                35.toByte() -> handleSingle(inner, header, sink)
                24.toByte() ->
                    handleSingle(inner, header, sink)
                // Passes the whole packet and srLen, because the fragmented path reads its own
                // 16-byte fragment header from srLen instead of the 8-byte inner header.
                34.toByte() -> handleFragmented(packet, srLen, header, sink)
                36.toByte() -> handleFragmented(packet, srLen, header, sink)
                21.toByte() -> handleKeepalive(inner, sink)
                22.toByte() -> handleKeepaliveAck(inner, sink)
                else -> {
                    // Only headers that passed every earlier check reach this counter.
                    unknownTypeCount++
                    ResultCode.Dropped
                }
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Called from handleInbound with the mutex held. It first strips the segment AES layer when
     * the SR version is nonzero, then the inner cipher for type 24, and then publishes the
     * payload. sink.runtime must be a TunnelRuntime or the cast throws ClassCastException.
     */
    suspend fun handleSingle(
        inner: ByteArray,
        header: SegmentFrame,
        sink: TaggedHolder,
    ): ResultCode {
        val packetType = inner[0]
        val cipherType = inner[1]
        var payload = inner.copyOfRange(8, inner.size)
        // a nonzero SR version means the payload carries the segment-level AES layer
        var plain = 0
        var total = 0
        var trailer = 0
        // The SR version doubles as the segment decrypt mode; 0 means the payload is taken as is.
        val mode = header.version.toInt()
        if (mode != 0) {
            // The header's padLen tells decryptSegment how many trailing bytes to strip.
            val dec = decryptSegment(payload, mode, header.padLen.toInt())
                ?: return ResultCode.Dropped
            payload = dec.data
            plain = dec.plain
            total = dec.total
            trailer = dec.trailer
        }
        // packet type 24 carries an inner-encrypted payload
        when (packetType) {
            24.toByte() -> {
                // Type 24 needs a configured inner cipher, and the frame's cipher byte must equal
                // that mode's id; decrypt errors other than the two caught types propagate.
                if (crypto.cipherMode() == CipherMode.NONE) return ResultCode.Dropped
                if (cipherType != crypto.cipherMode().id) return ResultCode.Dropped
                payload = try {
                    crypto.decrypt(payload)
                } catch (_: IllegalArgumentException) {
                    return ResultCode.Dropped
                } catch (_: IllegalBlockSizeException) {
                    return ResultCode.Dropped
                }
            }
            else -> { /* unencrypted path: pass through */ }
        }
        // Any delivered single frame confirms the probe key for this link list.
        probe?.confirmKey(lookupKey())
        // The first-byte field is -1 for an empty payload, else that byte as 0 to 255.
        lastFragment = FragmentInfo(
            packetType.toInt() and 0xFF, header.version.toInt(),
            plain, total, trailer, payload.size,
            if (payload.isEmpty()) -1 else payload[0].toInt() and 0xFF,
            "single",
        )
        (sink.runtime as TunnelRuntime).lastPacket = payload
        return ResultCode.Delivered
    }

    /**
     * Called from handleInbound with the mutex held. Once the fragment header is parsed and its
     * body is in bounds, every outcome returns Delivered; only lastFragment and the sink's
     * lastPacket show that a whole packet came out.
     */
    suspend fun handleFragmented(
        packet: ByteArray,
        srLen: Int,
        header: SegmentFrame,
        sink: TaggedHolder,
    ): ResultCode {
        // The 16-byte fragment header must be present after the SR header.
        if (packet.size - srLen < 16) return ResultCode.Dropped
        val fragHeader = try {
            FragmentHeaderParser.parse(packet, srLen)
        } catch (_: SegrtException) {
            return ResultCode.Dropped
        } catch (_: IllegalArgumentException) {
            return ResultCode.Dropped
        }
        val fragBodyStart = srLen + 16
        // Example: srLen 12 and fragLen 600 take bytes 28 until 628, so the packet must be at
        // least 628 bytes long.
        val fragBodyEnd = fragBodyStart + fragHeader.fragLen.toInt()
        if (fragBodyEnd > packet.size) return ResultCode.Dropped
        val body = packet.copyOfRange(fragBodyStart, fragBodyEnd)
        // the segment layer is decrypted after reassembly

        probe?.confirmKey(lookupKey())

        val reassembled = try {
            // Fragments are stored still encrypted at the segment level; this fragment's padLen is
            // handed along.
            reassembler.addFragment(fragHeader, body, header.padLen.toInt())
        } catch (_: IllegalArgumentException) {
            // bad fragment: dropped, but reported as delivered
            return ResultCode.Delivered
        } catch (_: SegrtException) {
            return ResultCode.Delivered
        }
        // The reassembler returns null until every fragment of the packet has arrived.
        if (reassembled != null) {
            // complete: segment decrypt + deliver
            val dec = decryptSegment(reassembled.payload, header.version.toInt(), reassembled.tag)
                ?: return ResultCode.Delivered
            // With SR version 0, as buildFragments sends, decryptSegment returns the reassembled
            // bytes unchanged and the tag is ignored.
            val ip = dec.data
            // Sanity: looks like IPv4 (>=20B) or IPv6 (>=40B)
            if (ip.size < 20) return ResultCode.Delivered
            val ver = (ip[0].toInt() and 0xFF) ushr 4
            if (ver == 4) {
                // The IPv4 total-length field at bytes 2 and 3 must not exceed the data held.
                val tot = ((ip[2].toInt() and 0xFF) shl 8) or (ip[3].toInt() and 0xFF)
                if (tot > ip.size) return ResultCode.Delivered
            } else if (ver == 6) {
                if (ip.size < 40) return ResultCode.Delivered
                // The IPv6 payload-length field excludes the 40-byte header; a value of 1200 needs
                // at least 1240 bytes.
                val pay = ((ip[4].toInt() and 0xFF) shl 8) or (ip[5].toInt() and 0xFF)
                if (40 + pay > ip.size) return ResultCode.Delivered
            } else {
                return ResultCode.Delivered
            }
            // The type is read from the fragment header's first byte at srLen.
            lastFragment = FragmentInfo(
                packet[srLen].toInt() and 0xFF, header.version.toInt(), dec.plain, dec.total, dec.trailer,
                ip.size, if (ip.isEmpty()) -1 else ip[0].toInt() and 0xFF, "fragment",
            )
            (sink.runtime as TunnelRuntime).lastPacket = ip
            return ResultCode.Delivered
        }
        // The fragment is stored and the packet is still incomplete.
        return ResultCode.Delivered
    }

    /**
     * Segment-level decrypt: mode 0 returns the slice untouched; otherwise runs the
     * AES decrypt and strips the trailing pad. Returns null when no AES is set or
     * the input is malformed.
     */
    fun decryptSegment(payload: ByteArray, mode: Int, totalLen: Int): DecryptResult? {
        // Mode 0 returns the payload itself with zero lengths, even when no AES is configured.
        if (mode == 0) return DecryptResult(payload, 0, 0, 0)
        val aesCipher = aes ?: return null
        if (payload.isEmpty() || payload.size % 16 != 0) return null
        // totalLen is a trailer length, so at least one byte must remain after stripping it.
        if (totalLen >= payload.size) return null
        val plain = try {
            AesCipher.transform(payload, aesCipher.decryptCipher.get()!!)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // Example: a 48-byte ciphertext that decrypts to 48 bytes with totalLen 5 yields 43 data
        // bytes.
        val trailer = totalLen
        val valid = plain.size - trailer
        val data = plain.copyOfRange(0, valid)
        return DecryptResult(data, trailer, payload.size, plain.size)
    }

    /**
     * Encapsulates one inner IP packet: a single frame, or two fragments when it
     * exceeds the payload MTU.
     */
    suspend fun encapsulate(innerIP: ByteArray): List<ByteArray> =
        mutex.lock().run {
        // Returns one frame, or two fragments in order.
        try {
            // Exceptions from classify (FragTooLarge, FragEncryptUnsupported, require) propagate
            // to the caller after the finally unlocks.
            val packetClass = classify(innerIP)
            if (packetClass.fragmented) {
                buildFragments(innerIP, packetClass.v6)
            } else {
                listOf(buildFrame(innerIP, packetClass))
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Expects packetClass to come from classify on the same innerIP, since lengths and modes are
     * taken from it, not recomputed.
     */
    suspend fun buildFrame(
        innerIP: ByteArray,
        packetClass: PacketClass,
    ): ByteArray {
        // IPv6 is checked first and is never inner-encrypted, so its cipher byte is always 0.
        val (packetType, cipherType) = when {
            packetClass.v6 -> PacketType.DATA_IPV6 to 0.toByte()
            packetClass.encrypted -> PacketType.DATA_ENCRYPTED to packetClass.innerMode.id
            else -> PacketType.DATA to 0.toByte()
        }
        val segmentFrame = SegmentFrame(
            (forwardLinks.size - 1).toByte(),
            forwardLinks.size.toByte(),
            version,
            (packetClass.outerLen - packetClass.innerLen).toUByte(),
            forwardLinks,
        )
        val header = segmentFrame.encode()
        // Bytes between innerLen and outerLen stay zero and form the pad that the receiver strips
        // using padLen.
        val out = ByteArray(header.size + 8 + packetClass.outerLen)
        var o = 0
        System.arraycopy(header, 0, out, o, header.size); o += header.size
        out[o++] = packetType.code
        out[o++] = cipherType
        ByteBuffer.wrap(out, o, 2).order(ByteOrder.BIG_ENDIAN)
            .putShort(fragId.toShort())
        ByteBuffer.wrap(out, o + 2, 4).order(ByteOrder.BIG_ENDIAN)
            .putInt(sessionNo.toInt())
        o += 6
        // inner encrypt (if any)
        if (packetClass.encrypted) {
            val enc = crypto.encrypt(innerIP)
            // Frame size was fixed from innerLen, so a cipher that changes length would corrupt
            // the layout.
            check(enc.size == packetClass.innerLen) {
                "inner encrypt produced ${enc.size} bytes, want ${packetClass.innerLen} (must be length-preserving)"
            }
            System.arraycopy(enc, 0, out, o, enc.size)
        } else {
            System.arraycopy(innerIP, 0, out, o, packetClass.innerLen)
        }
        // outer AES (segment-level)
        if (packetClass.outerAes && aes != null) {
            // Encrypts the payload together with its zero pad in place, after any inner
            // encryption.
            val tail = ByteArray(packetClass.outerLen)
            System.arraycopy(out, o, tail, 0, packetClass.outerLen)
            val enc = AesCipher.transform(tail, aes.encryptCipher.get()!!)
            if (enc.size != packetClass.outerLen) {
                throw IllegalStateException("outer AES produced ${enc.size} bytes, want ${packetClass.outerLen}")
            }
            System.arraycopy(enc, 0, out, o, enc.size)
        }
        probe?.onSent()
        return out
    }

    /**
     * Needs payloadMtu < innerIP.size ≤ 2 × payloadMtu, as classify ensures. Example: mtu 1400 and
     * 2000 bytes give 1400 bytes at offset 0, then 600 bytes at offset 1400 flagged last. Frames
     * use SR version 0, so the receiver does no segment decrypt.
     */
    suspend fun buildFragments(
        innerIP: ByteArray,
        v6: Boolean,
    ): List<ByteArray> {
        val out = ArrayList<ByteArray>(2)
        val pad = innerIP.size - payloadMtu
        if (pad <= 0 || innerIP.size > payloadMtu * 2) {
            throw IllegalStateException("encapTwoFragsProfileA called with bad lengths: plain=${innerIP.size} mtu=$payloadMtu")
        }
        val packetType: Byte = if (v6) 36 else 34
        // fragment sequence id: next value of the shared counter, skipping 0
        val counter = this.seq.counter
        var seq: Int
        // Reads the counter, uses 1 if it reads 0, and stores the used value plus one, retrying
        // when compare-and-set loses a race. Reading 0 gives seq 1 and stores 2; reading 5 gives 5
        // and stores 6. Both fragments share this seq.
        do {
            val current = counter.get()
            seq = if (current == 0) 1 else current
        } while (!counter.compareAndSet(current, seq + 1))
        val startOff = 0
        val len = payloadMtu
        // The first pass writes bytes 0 until payloadMtu; the second writes the rest and sets the
        // last flag.
        for (first in listOf(true, false)) {
            val appStart: Int
            val appLen: Int
            if (first) { appStart = startOff; appLen = len }
            else { appStart = startOff + len; appLen = innerIP.size - len }
            val isLast = !first
            // Build SR header + inner header
            val frame = SegmentFrame(
                (forwardLinks.size - 1).toByte(),
                forwardLinks.size.toByte(),
                0u, // version 0
                0u,
                forwardLinks,
            )
            val srHdr = frame.encode()
            // fragment header field checks
            if (packetType != 34.toByte() && packetType != 36.toByte()) {
                throw SegrtException.PanicPktType
            }
            val encrypt = 0
            if (encrypt != 0) {
                throw SegrtException.PanicEncrypt
            }
            val fragLen = appLen and 0xFFFF
            // Each fragment holds 1 to 2047 bytes, so a payloadMtu above 2047 makes every first
            // fragment throw PanicFragLen.
            if (fragLen == 0 || fragLen > 2047) {
                throw SegrtException.PanicFragLen
            }
            val fragOff = appStart and 0xFFFF
            if (fragOff > 8191) {
                throw SegrtException.PanicFragOffset
            }
            // The offset plus the length must end within 8192 bytes, the span a 13-bit offset
            // addresses.
            if (fragOff + fragLen > 8192) {
                throw SegrtException.PanicFragOffset
            }
            require(fragOff < 8192) { "fragOff overflow" }
            require(fragLen < 2048) { "fragLen overflow" }
            // 16 B fragment header: type, cipher, fragId, sessionNo (big endian),
            // then seq and packed len/offset/last bits (little endian)
            val buffer = ByteBuffer.allocate(16)
            buffer.order(ByteOrder.BIG_ENDIAN)
            buffer.put(packetType)
            buffer.put(0.toByte())
            buffer.putShort(fragId.toShort())
            buffer.putInt(sessionNo.toInt())
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.putInt(seq)
            // The last flag sits at bit 0, the offset at bits 2 to 14 and the length at bits 15 to
            // 25. Example: the 500-byte second fragment at offset 1000 packs 16384000 + 4000 + 1 =
            // 16388001.
            buffer.putInt(((fragLen and 0x7FF) shl 15) or (((fragOff and 0x1FFF) shl 2) or (if (isLast) 1 else 0)))
            val fh = buffer.array()
            // Each frame is SR header, 16-byte fragment header and slice, with no pad or cipher.
            val bytes = ByteArray(srHdr.size + fh.size + appLen)
            System.arraycopy(srHdr, 0, bytes, 0, srHdr.size)
            System.arraycopy(fh, 0, bytes, srHdr.size, fh.size)
            System.arraycopy(
                innerIP,
                appStart,
                bytes,
                srHdr.size + fh.size,
                appLen,
            )
            out += bytes
            probe?.onSent()
        }
        return out
    }

    /** Keepalive request: answers with a keepalive ack carrying the srmon payload. */
    suspend fun handleKeepalive(inner: ByteArray, sink: TaggedHolder): ResultCode {
        // Needs the 8-byte inner header plus the 40-byte body laid out as in encodeProbeHeader;
        // any bytes past 48 are ignored.
        if (inner.size < 48) return ResultCode.Dropped
        val body = inner.copyOfRange(8, 48)
        val request = try {
            HeaderParser.parse(body)
        } catch (_: IllegalArgumentException) {
            return ResultCode.Dropped
        }
        // srmon payload from the probe tracker, or a default one without a tracker
        val srmon = if (probe == null) {
            // Without a probe tracker a fixed default payload is sent.
            SrmonPkt(0, 0x79, 0x02u, 0u, 0u)
        } else {
            probe.lookupResult(lookupKey(), request.key)
        }
        // build response frame, copy echo body, patch srmon payload
        require(body.size >= 40)
        // Echoes the timing and session-tag bytes unchanged; only bytes 28 to 39 are replaced.
        val out = body.copyOf(40)
        val payload = srmon.encode()
        System.arraycopy(payload, 0, out, 28, 12)
        // SR header for TX back to the same relay list
        val segmentFrame = SegmentFrame(
            (forwardLinks.size - 1).toByte(),
            forwardLinks.size.toByte(),
            0u, 0u,
            forwardLinks,
        )
        val header = segmentFrame.encode()
        val frame = ByteArray(header.size + 8 + out.size)
        System.arraycopy(header, 0, frame, 0, header.size)
        // Type 22 comes back to the peer's handleKeepaliveAck, which passes the version guard on
        // any version.
        frame[header.size] = 22
        frame[header.size + 1] = 0 // cipher type NONE
        val buf = ByteBuffer.wrap(frame, header.size + 2, 2).order(ByteOrder.BIG_ENDIAN)
        buf.putShort(fragId.toShort())
        ByteBuffer.wrap(frame, header.size + 4, 4).order(ByteOrder.BIG_ENDIAN)
            .putInt(sessionNo.toInt())
        System.arraycopy(out, 0, frame, header.size + 8, out.size)
        // The reply goes straight to the sink while the mutex is still held by handleInbound.
        sink.send(frame)
        return ResultCode.Delivered
    }

    /** Keepalive ack: records the answer in the probe tracker. */
    suspend fun handleKeepaliveAck(inner: ByteArray, sink: TaggedHolder): ResultCode {
        // Uses the same 48-byte minimum and body slice as handleKeepalive.
        if (inner.size < 48) return ResultCode.Dropped
        val body = inner.copyOfRange(8, 48)
        val ack = try {
            HeaderParser.parse(body)
        } catch (_: IllegalArgumentException) {
            return ResultCode.Dropped
        }
        // Acks whose parsed version field differs from sessionIdSeed are dropped without a
        // counter.
        if (ack.version != sessionIdSeed) return ResultCode.Dropped
        // Without a probe tracker the ack is still reported as delivered.
        probe?.recordAck(ack.link.id, clock(), ack.key)
        return ResultCode.Delivered
    }

    /** Decides IPv6, inner/outer encryption and whether the packet needs two fragments. */
    fun classify(innerIP: ByteArray): PacketClass {
        // Empty input throws IllegalArgumentException from require, out of encapsulate.
        require(innerIP.isNotEmpty()) { "innerIP empty" }
        // A high nibble of 6 in the first byte marks IPv6, which excludes inner encryption below.
        val v6 = (innerIP[0].toInt() ushr 4) == 6
        val outerAes = version.toInt() != 0
        val encrypted = crypto.cipherMode() != CipherMode.NONE && !v6
        var outerLen = innerIP.size
        if (outerAes && aes != null) {
            // outer AES pads to a 16-byte block
            val rem = innerIP.size % 16
            // Example: 1000 bytes gives rem 8, pad 8 and outerLen 1008; with a payloadMtu of 1000
            // that throws, because outer-AES frames are never split.
            val padLen = if (innerIP.size != 0 && rem != 0) 16 - rem else 0
            outerLen = innerIP.size + padLen
            if (outerLen > payloadMtu) {
                throw SegrtException.FragEncryptUnsupported
            }
        }
        // Inner AES must keep the length, so only sizes already a multiple of 16 and within
        // payloadMtu pass; 1000 bytes throws.
        if (encrypted && crypto.cipherMode() == CipherMode.AES) {
            val rem = innerIP.size % 16
            val padLen = if (innerIP.size != 0 && rem != 0) 16 - rem else 0
            if (padLen != 0 || innerIP.size + padLen > payloadMtu) {
                throw SegrtException.FragEncryptUnsupported
            }
        }
        // Encrypted packets are never fragmented, so any size over payloadMtu throws.
        if (encrypted && innerIP.size > payloadMtu) {
            throw SegrtException.FragEncryptUnsupported
        }
        // Example with mtu 1400, version 0 and no cipher: 1400 bytes make one frame, 1500 make two
        // fragments, 2801 throw FragTooLarge.
        if (!encrypted && !outerAes && innerIP.size > payloadMtu * 2) {
            throw SegrtException.FragTooLarge
        }
        val fragmented = !encrypted && !outerAes && innerIP.size > payloadMtu
        return PacketClass(v6, encrypted, outerAes, innerIP.size, outerLen, fragmented, crypto.cipherMode())
    }

    fun lookupKey(): RxsmKey {
        // Slots past forwardLinks.size stay 0. The init check keeps size at most 6, so the loop
        // stays inside the array. The key is used by confirmKey and lookupResult.
        val ids = IntArray(6)
        for ((i, hop) in forwardLinks.withIndex()) ids[i] = hop.toInt()
        return RxsmKey(forwardLinks.size.toByte(), ids)
    }
}
