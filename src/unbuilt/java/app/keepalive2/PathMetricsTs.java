/*
 * Holds a list of sample times together with optional SrPathMetricsTs and IwanPathMetricsTs parts.
 * Equality and hashing cover all three, and a missing part counts as null. The mask constructor
 * requires the sample list and fills each optional part only when its bit is set. The direct
 * constructor takes all three values as given.
 */
package app.keepalive2;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PathMetricsTs {
    public final List sampleTsMs;
    public final SrPathMetricsTs sr;
    public final IwanPathMetricsTs iwan;
    /**
     * Only entry 0 holds a serializer; the slots for the two parts are null.
     */
    public static final a5.a_2[] childSerializers = {new e5.c_2(e5.k0_2.a), null, null};
    public static final PathMetricsTsCompanion Companion = new PathMetricsTsCompanion();

    public PathMetricsTs(int i, List sampleTsMs, SrPathMetricsTs srPathMetricsTs, IwanPathMetricsTs iwanPathMetricsTs) {
        // Bit 1 is the only required bit. For example, a mask of 5 passes the check, keeps iwan
        // because bit 4 is set, and leaves sr null because bit 2 is clear.
        if (1 != (i & 1)) {
            e5.p0_2.e(i, 1, PathMetricsTsSerializer.descriptor);
            throw null;
        }
        this.sampleTsMs = sampleTsMs;
        if ((i & 2) == 0) {
            this.sr = null;
        } else {
            this.sr = srPathMetricsTs;
        }
        if ((i & 4) == 0) {
            this.iwan = null;
        } else {
            this.iwan = iwanPathMetricsTs;
        }
    }

    /**
     * Takes the values as given with no null checks, so sr and iwan may be null here as well.
     */
    public PathMetricsTs(ArrayList sampleTsMs, SrPathMetricsTs srPathMetricsTs, IwanPathMetricsTs iwanPathMetricsTs) {
        this.sampleTsMs = sampleTsMs;
        this.sr = srPathMetricsTs;
        this.iwan = iwanPathMetricsTs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PathMetricsTs)) {
            return false;
        }
        PathMetricsTs pathMetricsTs = (PathMetricsTs) obj;
        if (!Intrinsics.areEqual(this.sampleTsMs, pathMetricsTs.sampleTsMs)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sr, pathMetricsTs.sr)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.iwan, pathMetricsTs.iwan)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = this.sampleTsMs.hashCode() * 31;
        SrPathMetricsTs srPathMetricsTs = this.sr;
        int i = 0;
        // Folds the hashes as (sampleHash * 31 + srHash) * 31 + iwanHash, using 0 for each absent
        // part.
        int partial = (hashCode + (srPathMetricsTs == null ? 0 : srPathMetricsTs.hashCode())) * 31;
        IwanPathMetricsTs iwanPathMetricsTs = this.iwan;
        if (iwanPathMetricsTs != null) {
            i = iwanPathMetricsTs.hashCode();
        }
        return partial + i;
    }

    public final String toString() {
        return "PathMetricsTs(sampleTsMs=" + this.sampleTsMs + ", sr=" + this.sr + ", iwan=" + this.iwan + ")";
    }
}
