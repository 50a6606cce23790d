/*
 * Immutable value pairing a failover reason with an optional stamp, compared and hashed by both
 * fields.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class FailoverSignal {
    public final String reason;
    public final Long fromStamp;

    public FailoverSignal(String reason, Long fromStamp) {
        this.reason = reason;
        this.fromStamp = fromStamp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FailoverSignal)) {
            return false;
        }
        FailoverSignal failoverSignal = (FailoverSignal) obj;
        // Intrinsics.areEqual treats two nulls as equal, so a null fromStamp matches only another
        // null fromStamp.
        return Intrinsics.areEqual(this.reason, failoverSignal.reason) && Intrinsics.areEqual(this.fromStamp, failoverSignal.fromStamp);
    }

    @Override
    public final int hashCode() {
        // reason is dereferenced without a null check, so hashCode needs a non-null reason; a null
        // fromStamp adds 0, e.g. reason "x" with no stamp hashes to "x".hashCode() * 31.
        int result = this.reason.hashCode() * 31;
        Long fromStamp = this.fromStamp;
        return result + (fromStamp == null ? 0 : fromStamp.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("FailoverSignal(reason=");
        sb.append(this.reason);
        sb.append(", fromStamp=");
        sb.append(this.fromStamp);
        sb.append(")");
        return sb.toString();
    }
}
