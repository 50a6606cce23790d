/*
 * SoftFailure carrying a non-null reason, compared and hashed by that reason alone.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class FailoverInitiated extends SoftFailure {
    public final String reason;

    public FailoverInitiated(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FailoverInitiated)) {
            return false;
        }
        // Only another FailoverInitiated can match; an AllFailedEvent with the same reason is not
        // equal.
        return Intrinsics.areEqual(this.reason, ((FailoverInitiated) obj).reason);
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("FailoverInitiated(reason=");
        sb.append(this.reason);
        sb.append(")");
        return sb.toString();
    }
}
