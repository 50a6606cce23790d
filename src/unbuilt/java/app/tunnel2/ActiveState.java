/*
 * Connection state holding the SREntry in use; a null entry is rejected at construction, and two
 * states are equal exactly when their entries are equal.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;
import net.evmevik.SREntry;

public final class ActiveState extends ConnectionState {
    public final SREntry entry;

    public ActiveState(SREntry entry) {
        Intrinsics.checkNotNullParameter(entry, "entry");
        this.entry = entry;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActiveState)) {
            return false;
        }
        return Intrinsics.areEqual(this.entry, ((ActiveState) obj).entry);
    }

    @Override
    public final int hashCode() {
        // Delegates to the entry, so the hash follows SREntry.hashCode.
        return this.entry.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb2 = new StringBuilder("Active(entry=");
        sb2.append(this.entry);
        sb2.append(")");
        return sb2.toString();
    }
}
