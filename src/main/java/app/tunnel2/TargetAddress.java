/*
 * Immutable connection target made of a group id, a local SR id, a host and a port, compared and
 * hashed over all four.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class TargetAddress {
    public final int groupId;
    public final int localSrId;
    public final String host;
    public final int port;

    /**
     * The constructor takes port before host, unlike the field order, so positional callers must
     * pass (groupId, localSrId, port, host); a null host is rejected by the Kotlin parameter
     * check.
     */
    public TargetAddress(int groupId, int localSrId, int port, String host) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.groupId = groupId;
        this.localSrId = localSrId;
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TargetAddress)) {
            return false;
        }
        TargetAddress targetAddress = (TargetAddress) obj;
        return this.groupId == targetAddress.groupId && this.localSrId == targetAddress.localSrId && Intrinsics.areEqual(this.host, targetAddress.host) && this.port == targetAddress.port;
    }

    @Override
    public final int hashCode() {
        // Same 31-multiplier fold as the other records, with host hashed by String.hashCode and
        // port added last.
        return Integer.hashCode(this.port) + (((Integer.hashCode(this.groupId) * 31 + Integer.hashCode(this.localSrId)) * 31 + this.host.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Target(groupId=");
        sb.append(this.groupId);
        sb.append(", localSrId=");
        // localSrId is printed unsigned rather than as a raw int.
        sb.append(Integer.toUnsignedString(this.localSrId));
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", port=");
        sb.append(this.port);
        sb.append(")");
        return sb.toString();
    }
}
