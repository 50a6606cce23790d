/*
 * Fixed-layout probe header made of version, pad, flags and the transmit and receive counts. It
 * serializes to 12 little-endian bytes, compares field by field, and prints every field as an
 * unsigned number.
 */
package net.alletec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ProbeHeader {
    public final byte version;
    public final byte pad;
    public final short flags;
    public final int txCnt;
    public final int rxCnt;

    public ProbeHeader(byte version, byte pad, short flags, int txCnt, int rxCnt) {
        this.version = version;
        this.pad = pad;
        this.flags = flags;
        this.txCnt = txCnt;
        this.rxCnt = rxCnt;
    }

    /**
     * The layout is 1+1+2+4+4 = 12 bytes, which matches the allocation. The put order fixes the
     * offsets at 0, 1, 2, 4 and 8.
     */
    public final byte[] toBytes() {
        // Little-endian order means flags 0x0102 is written as bytes 02 01 at offsets 2 and 3.
        ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(version);
        buffer.put(pad);
        buffer.putShort(flags);
        buffer.putInt(txCnt);
        buffer.putInt(rxCnt);
        // array() returns the buffer's own backing array, and all 12 bytes have been written by
        // this point.
        byte[] bytes = buffer.array();
        return bytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProbeHeader)) {
            return false;
        }
        ProbeHeader other = (ProbeHeader) o;
        byte otherVersion = other.version;
        if (this.version != otherVersion) {
            return false;
        }
        if (pad != other.pad) {
            return false;
        }
        if (flags != other.flags) {
            return false;
        }
        if (txCnt != other.txCnt) {
            return false;
        }
        return rxCnt == other.rxCnt;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in order as (previous + hash) * 31, so equal headers always produce
        // equal hashes.
        int versionHash = Byte.hashCode(version) * 31;
        int padHash = (Byte.hashCode(pad) + versionHash) * 31;
        int flagsHash = (Short.hashCode(flags) + padHash) * 31;
        int txHash = (Integer.hashCode(txCnt) + flagsHash) * 31;
        return Integer.hashCode(rxCnt) + txHash;
    }

    @Override
    public final String toString() {
        // All fields are printed as unsigned values.
        return "SrmonPkt(version=" + (version & 0xFF) + ", pad=" + (pad & 0xFF) + ", flags=" + (flags & 0xFFFF)
                + ", txCnt=" + (txCnt & 0xFFFFFFFFL) + ", rxCnt=" + (rxCnt & 0xFFFFFFFFL) + ")";
    }
}
