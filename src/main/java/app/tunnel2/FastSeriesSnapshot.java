/*
 * Immutable pair of an active kotlin.Pair and an SrSeriesSrmon reading, either of which may be
 * null, with equality over both fields.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

public final class FastSeriesSnapshot {
    public final kotlin.Pair active;
    public final SrSeriesSrmon srmon;

    public FastSeriesSnapshot(kotlin.Pair active, SrSeriesSrmon srSeriesSrmon) {
        this.active = active;
        this.srmon = srSeriesSrmon;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FastSeriesSnapshot)) {
            return false;
        }
        FastSeriesSnapshot fastSeriesSnapshot = (FastSeriesSnapshot) obj;
        return Intrinsics.areEqual(this.active, fastSeriesSnapshot.active) && Intrinsics.areEqual(this.srmon, fastSeriesSnapshot.srmon);
    }

    @Override
    public final int hashCode() {
        kotlin.Pair active = this.active;
        // Each null field contributes 0, so a snapshot with both fields null hashes to 0 and
        // equals any other all-null snapshot.
        int result = (active == null ? 0 : active.hashCode()) * 31;
        SrSeriesSrmon srSeriesSrmon = this.srmon;
        return result + (srSeriesSrmon != null ? srSeriesSrmon.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The printed label is SrSeriesFast rather than the class name, so log searches for this
        // value must use that prefix.
        StringBuilder sb = new StringBuilder("SrSeriesFast(active=");
        sb.append(this.active);
        sb.append(", srmon=");
        sb.append(this.srmon);
        sb.append(")");
        return sb.toString();
    }
}
