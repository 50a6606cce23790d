/*
 * SoftFailure carrying a non-null reason text, equal to another AllFailedEvent only when the
 * reasons are equal.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class AllFailedEvent extends SoftFailure {
    public final String reason;

    public AllFailedEvent(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AllFailedEvent)) {
            return false;
        }
        return Intrinsics.areEqual(this.reason, ((AllFailedEvent) obj).reason);
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        // Prints the same AllFailed prefix as AllFailedOutcome, so log lines do not tell the two
        // apart, though equals never matches across the types.
        StringBuilder sb = new StringBuilder("AllFailed(reason=");
        sb.append(this.reason);
        sb.append(")");
        return sb.toString();
    }
}
