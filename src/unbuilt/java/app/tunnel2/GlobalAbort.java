/*
 * ConfigurationInvalidCreator outcome carrying a non-null reason; equality and hashing use that
 * reason alone.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class GlobalAbort extends ConfigurationInvalidCreator {
    public final String reason;

    public GlobalAbort(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GlobalAbort)) {
            return false;
        }
        return Intrinsics.areEqual(this.reason, ((GlobalAbort) obj).reason);
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        // Printed as GlobalAbort(reason=...), the class name, unlike some sibling records here.
        StringBuilder sb = new StringBuilder("GlobalAbort(reason=");
        sb.append(this.reason);
        sb.append(")");
        return sb.toString();
    }
}
