/*
 * Maps each of the three encryption methods to the one byte that identifies it and back again.
 * getValue gives the byte, fromValue finds the constant for a byte, and getDescription gives a
 * printable name.
 */
package com.pelvafen.client.protocol.models;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Encryption methods
 */
public enum EncryptionMethod {
    /**
     * Each constant carries its wire byte, which fromValue maps back, so these values must
     * stay unique.
     */
    NONE((byte) 0),
    XOR((byte) 1),
    AES((byte) 2);

    /**
     * Built once from values(), so getEntries hands out the same list on every call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private final byte value;

    EncryptionMethod(byte value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final byte getValue() {
        return value;
    }

    public final String getDescription() {
        switch (this) {
            case NONE:
                return "NONE";
            case XOR:
                return "XOR";
            case AES:
                return "AES";
            default:
                // Reached only if a constant is added without a matching case here.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Scans the constants in declaration order. A byte that matches none, such as 3, returns null,
     * so callers must check the result before using it.
     */
    public static EncryptionMethod fromValue(byte value) {
        for (EncryptionMethod method : EncryptionMethod.values()) {
            if (method.getValue() == value) {
                return method;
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
