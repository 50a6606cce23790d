/*
 * Immutable header value holding type, encrypt flag, sid and token. It compares field by field,
 * uses a 31-based hash, and prints each field unsigned.
 */
package net.alletec;

public final class SDWANPktHdr {
    public final byte type;
    public final byte encrypt;
    public final short sid;
    public final int token;

    public SDWANPktHdr(byte type, byte encrypt, short sid, int token) {
        this.type = type;
        this.encrypt = encrypt;
        this.sid = sid;
        this.token = token;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SDWANPktHdr)) {
            return false;
        }
        SDWANPktHdr other = (SDWANPktHdr) o;
        byte otherType = other.type;
        if (this.type != otherType) {
            return false;
        }
        if (encrypt != other.encrypt) {
            return false;
        }
        if (sid != other.sid) {
            return false;
        }
        return token == other.token;
    }

    @Override
    public final int hashCode() {
        int typeHash = Byte.hashCode(type) * 31;
        int encryptHash = (Byte.hashCode(encrypt) + typeHash) * 31;
        // Example with type 1, encrypt 0, sid 2 and token 3: ((1*31 + 0)*31 + 2)*31 + 3 = 29856.
        int sidHash = (Short.hashCode(sid) + encryptHash) * 31;
        return Integer.hashCode(token) + sidHash;
    }

    @Override
    public final String toString() {
        // All fields are printed as unsigned values.
        return "SDWANPktHdr(type=" + (type & 0xFF) + ", encrypt=" + (encrypt & 0xFF) + ", sid=" + (sid & 0xFFFF)
                + ", token=" + (token & 0xFFFFFFFFL) + ")";
    }
}
