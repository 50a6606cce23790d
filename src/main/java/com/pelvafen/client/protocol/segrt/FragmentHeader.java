/*
 * Immutable value holding one parsed fragment header: the shared packet header, fragment id,
 * end-of-packet and fromIn flags, offset and length. equals and hashCode cover all six fields, so
 * two headers decoded from identical bytes compare equal and collide in hash sets.
 */
package com.pelvafen.client.protocol.segrt;

import kotlin.jvm.internal.Intrinsics;

import net.alletec.SDWANPktHdr;

public final class FragmentHeader {
    public final boolean eop;
    public final int fragId;
    public final short fragLen;
    public final short fragOff;
    public final boolean fromIn;
    public final SDWANPktHdr pkthdr;

    public FragmentHeader(SDWANPktHdr pkthdr, int fragId, boolean eop, boolean fromIn, short fragOff, short fragLen) {
        this.pkthdr = pkthdr;
        this.fragId = fragId;
        this.eop = eop;
        this.fromIn = fromIn;
        this.fragOff = fragOff;
        this.fragLen = fragLen;
    }

    /**
     * Folds pkthdr first, then fragId, eop, fromIn, fragOff and fragLen, multiplying the running
     * value by 31 before each addition.
     */
    public final int hashCode() {
        return Short.hashCode(this.fragLen) + ((Short.hashCode(this.fragOff) + ((Boolean.hashCode(this.fromIn) + ((Boolean.hashCode(this.eop) + (Integer.hashCode(this.fragId) + this.pkthdr.hashCode() * 31) * 31) * 31)) * 31)) * 31);
    }

    public final String toString() {
        // fragId is shown as unsigned 32-bit, and fragOff and fragLen as unsigned 16-bit, so a
        // short holding -1 prints as 65535.
        String fragIdText = Integer.toUnsignedString(this.fragId);
        String fragOffText = Integer.toString(this.fragOff & 0xFFFF);
        String fragLenText = Integer.toString(this.fragLen & 0xFFFF);
        StringBuilder sb = new StringBuilder("FragmentHeader(pkthdr=");
        sb.append(this.pkthdr);
        sb.append(", fragId=");
        sb.append(fragIdText);
        sb.append(", eop=");
        sb.append(this.eop);
        sb.append(", fromIn=");
        sb.append(this.fromIn);
        sb.append(", fragOff=");
        sb.append(fragOffText);
        sb.append(", fragLen=");
        return sb.append(fragLenText).append(")").toString();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FragmentHeader)) {
            return false;
        }
        FragmentHeader fragmentHeader = (FragmentHeader) obj;
        // pkthdr uses a null-tolerant comparison that falls back to its own equals; the remaining
        // fields compare as primitives.
        if (!Intrinsics.areEqual(this.pkthdr, fragmentHeader.pkthdr)) {
            return false;
        }
        if (this.fragId != fragmentHeader.fragId) {
            return false;
        }
        if (this.eop != fragmentHeader.eop) {
            return false;
        }
        if (this.fromIn != fragmentHeader.fromIn) {
            return false;
        }
        if (this.fragOff != fragmentHeader.fragOff) {
            return false;
        }
        return this.fragLen == fragmentHeader.fragLen;
    }
}
