package com.pelvafen.client.protocol.models;

import com.google.crypto.tink.shaded.protobuf.e_2;

import enums.EnumEntries;

import kotlin.NoWhenBranchMatchedException;

import markers.DefaultArgsMarker;

/**
 * Encryption methods
 */
public enum EncryptionMethod {
    /**
     * Each constant carries its wire byte, which fromValue_7apg3OU maps back, so these values must
     * stay unique.
     */
    NONE((byte) 0),
    XOR((byte) 1),
    AES((byte) 2);

    private static final EnumEntries $ENTRIES = e_2.G0(values());
    public static final Companion Companion = new Companion(null);
    private final byte value;

    EncryptionMethod(byte value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final byte getValue_w2LRezQ() {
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
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final class Companion {
        public Companion(DefaultArgsMarker marker) {
            this();
        }

        private Companion() {}

        /**
         * Linear scan in declaration order; any byte not listed returns null rather than throwing,
         * so callers must check the result.
         */
        public final EncryptionMethod fromValue_7apg3OU(byte value) {
            for (EncryptionMethod method : EncryptionMethod.values()) {
                if (method.getValue_w2LRezQ() == value) {
                    return method;
                }
            }
            return null;
        }
    }
}
