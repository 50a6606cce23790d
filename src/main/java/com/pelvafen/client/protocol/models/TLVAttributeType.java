package com.pelvafen.client.protocol.models;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * TLV attribute types
 */
public enum TLVAttributeType {
    /**
     * Type bytes are unique but not contiguous: 0x0A to 0x0E are unassigned. Lookups must go
     * through fromValue, not the ordinal.
     */
    USERNAME((byte) 0x01),       // Username string
    PASSWORD((byte) 0x02),       // Password string  
    MTU((byte) 0x03),           // MTU value (2 bytes)
    IP((byte) 0x04),            // IP address (4 bytes)
    DNS((byte) 0x05),           // DNS server (4 bytes)
    GATEWAY((byte) 0x06),       // Gateway (4 bytes)
    NETMASK((byte) 0x07),       // Netmask (4 bytes)
    ENCRYPT((byte) 0x08),       // Encryption method (1 byte)
    DUP_PKT((byte) 0x09),       // Duplicate packets (1 byte)
    AUTH_VERIFY((byte) 0x0F),   // Authentication verify (4 bytes)
    ERR_MSG((byte) 0x10);       // Error message string

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private final byte value;

    TLVAttributeType(byte value) {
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
            case USERNAME: return "USERNAME";
            case PASSWORD: return "PASSWORD";
            case MTU: return "MTU";
            case IP: return "IP";
            case DNS: return "DNS";
            case GATEWAY: return "GATEWAY";
            case NETMASK: return "NETMASK";
            case ENCRYPT: return "ENCRYPT";
            case DUP_PKT: return "DUP_PKT";
            case AUTH_VERIFY: return "AUTH_VERIFY";
            case ERR_MSG: return "ERR_MSG";
            default: throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * This is the fixed payload length in bytes for each type. For example, an IP attribute
     * carries 4 bytes and MTU carries 2. A return of 0 means the length is variable (the string
     * types), not that the payload must be empty, so a length check must treat 0 as "skip".
     */
    public final int getExpectedLength() {
        switch (this) {
            case MTU: return 2;
            case IP:
            case DNS: 
            case GATEWAY:
            case NETMASK: return 4;
            case AUTH_VERIFY: return 4;
            case ENCRYPT:
            case DUP_PKT: return 1;
            case USERNAME:
            case PASSWORD:
            case ERR_MSG: return 0; // Variable length strings
            default: throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Unknown type bytes, such as 0x0A, return null. A parser must decide whether to skip or
     * reject such attributes.
     */
    public static TLVAttributeType fromValue(byte value) {
        for (TLVAttributeType type : TLVAttributeType.values()) {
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
