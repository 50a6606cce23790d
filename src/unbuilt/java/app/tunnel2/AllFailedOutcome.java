/*
 * ConnectionState carrying a non-null reason, compared and hashed by that reason alone.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class AllFailedOutcome extends ConnectionState {
    public final String reason;

    public AllFailedOutcome(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AllFailedOutcome)) {
            return false;
        }
        // An AllFailedEvent with the same reason is not equal, because the instanceof check
        // requires this exact class; only the AllFailed toString prefix is shared.
        return Intrinsics.areEqual(this.reason, ((AllFailedOutcome) obj).reason);
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AllFailed(reason=");
        sb.append(this.reason);
        sb.append(")");
        return sb.toString();
    }
}
