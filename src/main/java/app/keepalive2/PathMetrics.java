/*
 * Holds optional iwan and sr metrics, either of which may be null, with equals, hashCode and
 * toString that compare by value.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;

public final class PathMetrics {
    public static final PathMetricsCompanion Companion = new PathMetricsCompanion();
    public final IwanPathMetrics iwan;
    public final SrPathMetrics sr;

    /**
     * The mask i marks which arguments count as present: bit 0 for iwan and bit 1 for sr. An unset
     * bit stores null whatever was passed. For example, i = 2 keeps sr and drops iwan.
     */
    public PathMetrics(int i, IwanPathMetrics iwanPathMetrics, SrPathMetrics srPathMetrics) {
        if ((i & 1) == 0) {
            this.iwan = null;
        } else {
            this.iwan = iwanPathMetrics;
        }
        if ((i & 2) == 0) {
            this.sr = null;
        } else {
            this.sr = srPathMetrics;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PathMetrics)) {
            return false;
        }
        PathMetrics pathMetrics = (PathMetrics) obj;
        return Intrinsics.areEqual(this.iwan, pathMetrics.iwan) && Intrinsics.areEqual(this.sr, pathMetrics.sr);
    }

    @Override
    public final int hashCode() {
        IwanPathMetrics iwanPathMetrics = this.iwan;
        // A null part hashes as 0, so a PathMetrics with both parts null hashes to 0 * 31 + 0 = 0.
        int result = (iwanPathMetrics == null ? 0 : iwanPathMetrics.hashCode()) * 31;
        SrPathMetrics srPathMetrics = this.sr;
        return result + (srPathMetrics != null ? srPathMetrics.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "PathMetrics(iwan=" + this.iwan + ", sr=" + this.sr + ")";
    }

    public PathMetrics(IwanPathMetrics iwanPathMetrics, SrPathMetrics srPathMetrics) {
        this.iwan = iwanPathMetrics;
        this.sr = srPathMetrics;
    }
}
