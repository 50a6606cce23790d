/*
 * Immutable value holding three long drop counters, compared field by field, with a matching hash
 * so that equal instances hash alike.
 */
package net.alletec;

public final class DropCounters {
    public final long panicPath;
    public final long panicSid;
    public final long panicPktType;

    public DropCounters(long panicPath, long panicSid, long panicPktType) {
        this.panicPath = panicPath;
        this.panicSid = panicSid;
        this.panicPktType = panicPktType;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DropCounters)) {
            return false;
        }
        DropCounters other = (DropCounters) o;
        long otherPath = other.panicPath;
        if (this.panicPath != otherPath) {
            return false;
        }
        if (panicSid != other.panicSid) {
            return false;
        }
        return panicPktType == other.panicPktType;
    }

    @Override
    public final int hashCode() {
        // The counters are folded in order as (previous + hash) * 31. When all three counters are
        // zero the result is ((0*31 + 0)*31) + 0 = 0.
        int pathHash = Long.hashCode(panicPath) * 31;
        int sidHash = (Long.hashCode(panicSid) + pathHash) * 31;
        return Long.hashCode(panicPktType) + sidHash;
    }

    @Override
    public final String toString() {
        return "DropCounters(panicPath=" + panicPath + ", panicSid=" + panicSid + ", panicPktType=" + panicPktType + ")";
    }
}
