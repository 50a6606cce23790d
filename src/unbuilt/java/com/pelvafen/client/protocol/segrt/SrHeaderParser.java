/*
 * Decodes a segment-routing header of type 40 from the start of buf into a SegmentFrame and
 * returns it paired with the header's byte length, so callers know where the payload begins.
 * Checks run in order: size, type, link count, nextId, relay, flags split, full length, then each
 * link.
 */
package com.pelvafen.client.protocol.segrt;

import h4.Intrinsics;

import i5.CharsKt;

import t3.Pair;
import t3.UByte;
import t3.UInt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public abstract class SrHeaderParser {
    public static Pair parse(byte[] buf) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        if (buf.length < 4) {
            throw new IllegalArgumentException("buffer too small for SR header");
        }
        byte type = buf[0];
        if (type == 40) {
            byte nextId = buf[1];
            byte linkCnt = buf[2];
            int linkCount = linkCnt & 255;
            // Counts 1 to 6 pass; 0 or 7 and above throw.
            if (1 > linkCount || linkCount >= 7) {
                throw SegrtException.PanicLinkCnt.INSTANCE;
            }
            int next = nextId & 255;
            // With nextId 7 and 6 links this throws PanicNextId, not PanicRelay.
            if (next >= linkCount) {
                throw SegrtException.PanicNextId.INSTANCE;
            }
            if (next != 0) {
                throw SegrtException.PanicRelay.INSTANCE;
            }
            byte flags = buf[3];
            // The flag byte splits into its low 3 bits and its high 5 bits.
            int flagsLow = flags & 7;
            int flagsHigh = ((flags & 255) >>> 3) & 31;
            // Four fixed bytes plus four per link: 3 links need 16 bytes.
            int headerLen = (linkCount * 4) + 4;
            if (buf.length < headerLen) {
                throw new IllegalArgumentException("buffer too small for ".concat(UByte.a(linkCnt) + " links").toString());
            }
            ByteBuffer order = ByteBuffer.wrap(buf, 4, linkCount * 4).order(ByteOrder.BIG_ENDIAN);
            int[] links = new int[linkCount];
            for (int k = 0; k < linkCount; k++) {
                int link = order.getInt();
                // The unsigned comparison also rejects words with the top bit set, which are
                // negative as ints.
                if (link == 0 || Integer.compareUnsigned(link, 0x01000000) >= 0) {
                    throw SegrtException.PanicLink.INSTANCE;
                }
                links[k] = link;
            }
            // links are handed on in reverse order
            ArrayList hops = new ArrayList(linkCount);
            for (int k = linkCount - 1; k >= 0; k--) {
                hops.add(new UInt(links[k]));
            }
            return new Pair(new SegmentFrame(nextId, linkCnt, (byte) flagsLow, (byte) flagsHigh, hops), Integer.valueOf(headerLen));
        }
        CharsKt.checkRadix(16);
        // The rejected type is reported in lowercase hex without padding, so type 34 yields "wrong
        // type: 0x22".
        String hex = Integer.toString(type & 255, 16);
        throw new IllegalArgumentException("wrong type: 0x".concat(hex).toString());
    }
}
