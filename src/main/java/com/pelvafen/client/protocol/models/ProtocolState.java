/*
 * Lists the seven connection states. Each carries two bytes: value, which runs from 0 to 6 in
 * declaration order, and protocolValue, a second code that fromProtocolValue maps back.
 * isConnected, isConnecting and isDisconnected split the states into three groups with no overlap
 * and no state left out: DATA alone; INIT, INIT1 and AUTH; and FREE, CLOSED and AUTH_FAIL.
 */
package com.pelvafen.client.protocol.models;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Protocol connection states
 */
public enum ProtocolState {
    /**
     * FREE and CLOSED share protocolValue 6, and no state has protocolValue 0 or 1, so those codes
     * do not map back one to one.
     */
    FREE((byte) 0, (byte) 6),
    INIT((byte) 1, (byte) 2),
    INIT1((byte) 2, (byte) 3),
    AUTH((byte) 3, (byte) 4),
    DATA((byte) 4, (byte) 5),
    CLOSED((byte) 5, (byte) 6),
    AUTH_FAIL((byte) 6, (byte) 7);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private final byte value;
    private final byte protocolValue;

    ProtocolState(byte value, byte protocolValue) {
        this.value = value;
        this.protocolValue = protocolValue;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final byte getValue() {
        return value;
    }

    public final byte getProtocolValue() {
        return protocolValue;
    }

    public final String getDescription() {
        switch (this) {
            case FREE: return "FREE";
            case INIT: return "INIT";
            case INIT1: return "INIT1";
            case AUTH: return "AUTH";
            case DATA: return "DATA";
            case CLOSED: return "CLOSED";
            case AUTH_FAIL: return "AUTH_FAIL";
            default: throw new NoWhenBranchMatchedException();
        }
    }

    public final boolean isConnected() {
        return this == DATA;
    }

    public final boolean isConnecting() {
        return this == INIT || this == INIT1 || this == AUTH;
    }

    public final boolean isDisconnected() {
        return this == FREE || this == CLOSED || this == AUTH_FAIL;
    }

    /**
     * value equals the ordinal for every state, so only bytes 0 to 6 return a state and any other
     * byte returns null.
     */
    public static ProtocolState fromValue(byte value) {
        for (ProtocolState state : ProtocolState.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return null;
    }

    /**
     * Returns the first match in declaration order. fromProtocolValue(6) therefore gives FREE,
     * never CLOSED, and fromProtocolValue(1) gives null.
     */
    public static ProtocolState fromProtocolValue(byte protocolValue) {
        for (ProtocolState state : ProtocolState.values()) {
            if (state.getProtocolValue() == protocolValue) {
                return state;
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
