/*
 * Holds an update flag plus version and hash strings. Its only constructor takes a presence
 * bitmask, and fields whose bit is clear fall back to false or an empty string. Equality and
 * hashing cover all three fields.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;

public final class SrUpdateRef {

    public static final SRUpdateRefCompanion Companion = new SRUpdateRefCompanion();
    public final boolean updated;
    public final String version;
    public final String hash;

    // bits of seen mark which fields were present; missing ones take their defaults
    public SrUpdateRef(int seen, String version, String hash, boolean updated) {
        // Bit 1 is updated, bit 2 is version and bit 4 is hash, independent of parameter order.
        // For example, seen = 6 keeps version and hash but forces updated to false.
        if ((seen & 1) == 0) {
            this.updated = false;
        } else {
            this.updated = updated;
        }
        if ((seen & 2) == 0) {
            this.version = "";
        } else {
            this.version = version;
        }
        if ((seen & 4) == 0) {
            this.hash = "";
        } else {
            this.hash = hash;
        }
    }

    public final String toString() {
        return new StringBuilder("SRUpdateRef(updated=").append(this.updated).append(", version=")
                .append(this.version).append(", hash=").append(this.hash).append(")").toString();
    }

    public final int hashCode() {
        // Combines the fields in the order equals checks them: (hash(updated) times 31 plus
        // hash(version)) times 31, plus hash(hash).
        int result = (Boolean.hashCode(this.updated) * 31 + this.version.hashCode()) * 31;
        return this.hash.hashCode() + result;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrUpdateRef)) {
            return false;
        }
        SrUpdateRef that = (SrUpdateRef) obj;
        if (this.updated != that.updated) {
            return false;
        }
        if (!Intrinsics.areEqual(this.version, that.version)) {
            return false;
        }
        return Intrinsics.areEqual(this.hash, that.hash);
    }
}
