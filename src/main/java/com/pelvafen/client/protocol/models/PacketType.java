/*
 * Maps each of the sixteen packet kinds to its one-byte type code. fromValue turns a received code
 * back into a constant, and getDescription gives a short tag for it. isDataPacket picks out eight
 * of the kinds as data packets, while the open, close, echo and ping kinds fall outside that
 * group.
 */
package com.pelvafen.client.protocol.models;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Packet types
 */
public enum PacketType {
    /**
     * The codes are unique but neither contiguous nor in declaration order. 0x28 is declared
     * before 0x22, and 0x21 and 0x25 to 0x27 are unassigned. Map a code only through fromValue,
     * never through the ordinal.
     */
    OPEN_REJECT((byte) 0x11),
    OPEN_ACK((byte) 0x12),
    OPEN((byte) 0x13),
    DATA((byte) 0x14),
    ECHO_REQUEST((byte) 0x15),
    ECHO_RESPONSE((byte) 0x16),
    CLOSE((byte) 0x17),
    DATA_ENCRYPTED((byte) 0x18),
    DATA_DUP((byte) 0x19),
    DATA_ENC_DUP((byte) 0x20),
    SEGMENT_ROUTING((byte) 0x28),
    IP_FRAGMENT((byte) 0x22),
    DATA_IPV6((byte) 0x23),
    IP_FRAGMENT_IPV6((byte) 0x24),
    PING_REQUEST((byte) 0x29),
    PING_RESPONSE((byte) 0x2A);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private final byte value;

    PacketType(byte value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final byte getValue() {
        return value;
    }

    /**
     * The tags are abbreviations rather than the constant names, so valueOf cannot turn them back
     * into constants.
     */
    public final String getDescription() {
        switch (this) {
            case OPEN_REJECT: return "OPENREJ";
            case OPEN_ACK: return "OPENACK";
            case OPEN: return "OPEN";
            case DATA: return "DATA";
            case ECHO_REQUEST: return "ECHOREQ";
            case ECHO_RESPONSE: return "ECHORES";
            case CLOSE: return "CLOSE";
            case DATA_ENCRYPTED: return "DATAENC";
            case DATA_DUP: return "DATADUP";
            case DATA_ENC_DUP: return "DATAENCDUP";
            case SEGMENT_ROUTING: return "SEGRT";
            case IP_FRAGMENT: return "IPFRAG";
            case DATA_IPV6: return "DATA6";
            case IP_FRAGMENT_IPV6: return "IPFRAG6";
            case PING_REQUEST: return "PINGREQ";
            case PING_RESPONSE: return "PINGRES";
            default: throw new NoWhenBranchMatchedException();
        }
    }

    public final boolean isDataPacket() {
        // These eight kinds cover the plain, encrypted, duplicated, IPv6, fragment and
        // segment-routing variants. The other eight kinds return false.
        return this == DATA || this == DATA_ENCRYPTED || this == DATA_DUP || 
               this == DATA_ENC_DUP || this == DATA_IPV6 || this == IP_FRAGMENT ||
               this == IP_FRAGMENT_IPV6 || this == SEGMENT_ROUTING;
    }

    /**
     * A byte with no assigned code, such as 0x21 or 0x10, returns null.
     */
    public static PacketType fromValue(byte value) {
        for (PacketType type : PacketType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
