/*
 * Decodes the 16 bytes at offset into a FragmentHeader, checking the type, then the encrypt byte,
 * then the length, then the offset. Each failed check throws a shared SegrtException instance, and
 * no partial header is returned.
 */
package com.pelvafen.client.protocol.segrt;

import kotlin.jvm.internal.Intrinsics;

import net.alletec.SDWANPktHdr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class FragmentHeaderParser {
    public static FragmentHeader parse(byte[] buf, int offset) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        if (buf.length - offset < 16) {
            throw new IllegalArgumentException("buffer too small");
        }
        // Bytes 0 to 7 are big-endian: type, encrypt, a short and an int that together form the
        // SDWANPktHdr.
        ByteBuffer order = ByteBuffer.wrap(buf, offset, 16).order(ByteOrder.BIG_ENDIAN);
        byte type = order.get();
        if (type == 34 || type == 36) {
            byte encrypt = order.get();
            if (encrypt == 0) {
                short hdrShort = order.getShort();
                int hdrInt = order.getInt();
                // Bytes 8 to 15 are re-wrapped little-endian and hold the fragment id and a packed
                // bit field.
                ByteBuffer order2 = ByteBuffer.wrap(buf, offset + 8, 8).order(ByteOrder.LITTLE_ENDIAN);
                int fragId = order2.getInt();
                // Bit 0 is eop, bit 1 is fromIn, bits 2 to 14 are the offset and bits 15 to 25 are
                // the length. For example, 0x200011 gives eop true, offset 4 and length 64.
                int bits = order2.getInt();
                short fragOff = (short) ((bits >>> 2) & 8191);
                short fragLen = (short) ((bits >>> 15) & 2047);
                int len = fragLen & 65535;
                // The length is masked to 11 bits, so only zero can actually fail here.
                if (len == 0 || len > 2047) {
                    throw SegrtException.PanicFragLen.INSTANCE;
                }
                int off = fragOff & 65535;
                // The fragment must end within 8192 bytes: offset 8000 with length 200 reaches
                // 8200 and is rejected.
                if (off > 8191 || off + len > 8192) {
                    throw SegrtException.PanicFragOffset.INSTANCE;
                }
                boolean eop = (bits & 1) != 0;
                boolean fromIn = ((bits >>> 1) & 1) != 0;
                return new FragmentHeader(new SDWANPktHdr(type, encrypt, hdrShort, hdrInt), fragId, eop, fromIn, fragOff, fragLen);
            }
            throw SegrtException.PanicEncrypt.INSTANCE;
        }
        throw SegrtException.PanicPktType.INSTANCE;
    }
}
