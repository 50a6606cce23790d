/*
 * Collects fragments into one buffer per fragment id and returns a ReassembledPacket once the
 * pieces exactly cover 0 up to the end-of-packet length, with no gap or overlap. Each call reads
 * the injected clock and purges buffers idle for more than 2000 clock units. It caps live buffers
 * at 16 and held payload at 262144 bytes, evicting the least recently accessed. totalBytes stays
 * equal to the sum of every buffer's size because each removal path subtracts it.
 */
package com.pelvafen.client.protocol.segrt;

import app.keepalive.FileTimeComparator;

import b0.ReassembledPacket;

import g4.Function0;

import h4.Intrinsics;

import net.alletec.ReassemblyBuffer;
import net.alletec.SDWANPktHdr;

import t3.Pair;
import t3.UInt;
import t3.UShort;

import u3.CollectionsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FragmentReassembler {
    public final Function0 clock;
    /**
     * With access order enabled, get and put move an entry to the end, so iteration starts at the
     * least recently touched buffer, which evictOldest relies on.
     */
    public final LinkedHashMap buffers = new LinkedHashMap(16, 0.75f, true);
    public int totalBytes;

    public FragmentReassembler(Function0 clock) {
        this.clock = clock;
    }

    public final ReassembledPacket addFragment(FragmentHeader h, byte[] payload, int tag) {
        Intrinsics.checkNotNullParameter(h, "h");
        Intrinsics.checkNotNullParameter(payload, "payload");
        // The payload must be exactly fragLen bytes, compared as unsigned.
        if (payload.length != (h.fragLen & 65535)) {
            throw new IllegalArgumentException(("payload size " + payload.length + " != fragLen " + UShort.a(h.fragLen)).toString());
        }
        long now = ((Number) this.clock.invoke()).longValue();
        long cutoff = now - 2000;
        ReassemblyBuffer buffer = (ReassemblyBuffer) this.buffers.get(new UInt(h.fragId));
        // When this id's buffer has expired, both the buffer and the incoming fragment are
        // dropped; the fragment does not start a fresh buffer.
        if (buffer != null && buffer.lastSeen < cutoff) {
            this.totalBytes -= buffer.size;
            this.buffers.remove(new UInt(h.fragId));
            return null;
        }
        // drop every buffer that has expired
        Iterator it = this.buffers.entrySet().iterator();
        while (it.hasNext()) {
            ReassemblyBuffer expired = (ReassemblyBuffer) ((Map.Entry) it.next()).getValue();
            if (expired.lastSeen < cutoff) {
                this.totalBytes -= expired.size;
                it.remove();
            }
        }
        // Only a new id needs a slot, and the loop evicts until fewer than 16 remain.
        if (buffer == null) {
            while (this.buffers.size() >= 16) {
                evictOldest();
            }
        }
        SDWANPktHdr pkthdr = h.pkthdr;
        // A type or tag change under the same id discards the whole buffer before throwing.
        if (buffer != null && (buffer.type != pkthdr.type || buffer.tag != tag)) {
            this.totalBytes -= buffer.size;
            this.buffers.remove(new UInt(h.fragId));
            throw SegrtException.PanicPktType.INSTANCE;
        }
        if (buffer == null) {
            buffer = new ReassemblyBuffer(new ArrayList(), now, pkthdr.type, tag);
            this.buffers.put(new UInt(h.fragId), buffer);
        }
        ArrayList items = buffer.items;
        // A repeated offset adds no bytes and does not count toward totalBytes.
        if (!items.isEmpty()) {
            for (Object item : items) {
                if (((UShort) ((Pair) item).first).data == h.fragOff) {
                    // duplicate offset: only refresh the timestamp
                    buffer.lastSeen = now;
                    return null;
                }
            }
        }
        items.add(new Pair(new UShort(h.fragOff), payload));
        buffer.size = payload.length + buffer.size;
        this.totalBytes += payload.length;
        buffer.lastSeen = now;
        if (h.eop) {
            buffer.complete = true;
            // For example, a final piece at offset 3000 with 500 bytes sets expectedLen to 3500.
            buffer.expectedLen = (h.fragOff & 65535) + payload.length;
        }
        // This cap can evict the current buffer. The local reference still completes, and the null
        // checks on remove below keep its size from being subtracted twice.
        while (this.totalBytes > 262144 && !this.buffers.isEmpty()) {
            evictOldest();
        }
        if (!buffer.complete) {
            return null;
        }
        // The walk below treats the sorted list as ascending by offset.
        List sortedWith = CollectionsKt.sortedWith(items, new FileTimeComparator(3));
        HashSet seenOffsets = new HashSet(sortedWith.size());
        boolean hasGap = false;
        int end = 0;
        for (Object item : sortedWith) {
            Pair pair = (Pair) item;
            UShort fragOff = (UShort) pair.first;
            byte[] data = (byte[]) pair.second;
            int off = fragOff.data & 65535;
            if (!seenOffsets.add(Integer.valueOf(off))) {
                throw new IllegalStateException("duplicate offset should be absorbed before append");
            }
            // An overlap drops the whole buffer. For example, pieces at 0 of 100 bytes and at 50
            // give off 50 < end 100.
            if (off < end) {
                if (this.buffers.remove(new UInt(h.fragId)) != null) {
                    this.totalBytes -= buffer.size;
                }
                return null;
            }
            // A gap keeps the buffer for later fragments. For example, 0 of 100 bytes then 200
            // leaves bytes 100 to 199 missing.
            if (off > end) {
                hasGap = true;
            }
            end = data.length + off;
        }
        // An end beyond or short of expectedLen also waits without discarding.
        if (hasGap || end != buffer.expectedLen) {
            return null;
        }
        byte[] assembled = new byte[buffer.expectedLen];
        Iterator it2 = sortedWith.iterator();
        while (it2.hasNext()) {
            Pair pair = (Pair) it2.next();
            UShort fragOff = (UShort) pair.first;
            byte[] data = (byte[]) pair.second;
            System.arraycopy(data, 0, assembled, fragOff.data & 65535, data.length);
        }
        // Removal subtracts the size only if the buffer was still mapped, since eviction above may
        // already have accounted for it.
        if (this.buffers.remove(new UInt(h.fragId)) != null) {
            this.totalBytes -= buffer.size;
        }
        return new ReassembledPacket(assembled, buffer.tag);
    }

    /**
     * Removes the first entry in access order, which is the least recently read or inserted
     * buffer; it does nothing when the map is empty.
     */
    public final void evictOldest() {
        Iterator it = this.buffers.entrySet().iterator();
        if (it.hasNext()) {
            ReassemblyBuffer buffer = (ReassemblyBuffer) ((Map.Entry) it.next()).getValue();
            this.totalBytes -= buffer.size;
            it.remove();
        }
    }
}
