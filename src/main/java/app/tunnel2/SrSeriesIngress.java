package app.tunnel2;

/**
 * Immutable record of a group id, an SR id and a latency in microseconds, with equality over all
 * three ints.
 */
public final class SrSeriesIngress {
    public final int groupId;
    public final int srId;
    public final int latencyUs;

    public SrSeriesIngress(int groupId, int srId, int latencyUs) {
        this.groupId = groupId;
        this.srId = srId;
        this.latencyUs = latencyUs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrSeriesIngress)) {
            return false;
        }
        SrSeriesIngress srSeriesIngress = (SrSeriesIngress) obj;
        return this.groupId == srSeriesIngress.groupId && this.srId == srSeriesIngress.srId && this.latencyUs == srSeriesIngress.latencyUs;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so this is ((groupId * 31 + srId) * 31) +
        // latencyUs; e.g. (1, 2, 3) gives 33 * 31 + 3 = 1026. Large values wrap on overflow, which
        // hashCode allows.
        return Integer.hashCode(this.latencyUs) + ((Integer.hashCode(this.groupId) * 31 + Integer.hashCode(this.srId)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SrSeriesIngress(groupId=");
        sb.append(this.groupId);
        sb.append(", srId=");
        sb.append(this.srId);
        sb.append(", latencyUs=");
        sb.append(this.latencyUs);
        sb.append(")");
        return sb.toString();
    }
}
