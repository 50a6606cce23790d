/*
 * Immutable record of three ints, rttMs, rttUs and lossPct, created directly or by
 * SrFullPathMetricSerializer. In the decoding constructor's presence mask the optional element
 * sits in the middle, so the required mask is 0x5 rather than 0x3.
 */
package app.keepalive2;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class SrFullPathMetric {
    public static final SrFullPathMetricCompanion Companion;
    public final int rttMs;
    public final int rttUs;
    public final int lossPct;

    static {
        Companion = new SrFullPathMetricCompanion();
    }

    /**
     * Bit 0 is rttMs, bit 1 is rttUs and bit 2 is lossPct. n = 0x5 stores rttUs as 0. n = 0x3
     * gives 0x1 after masking and throws a missing-field exception.
     */
    public SrFullPathMetric(final int n, final int rttMs, final int rttUs, final int lossPct) {
        if (0x5 != (n & 0x5)) {
            PluginExceptionsKt.throwMissingFieldException(n, 0x5, SrFullPathMetricSerializer.descriptor);
            throw null;
        }
        this.rttMs = rttMs;
        if ((n & 0x2) == 0x0) {
            this.rttUs = 0;
        }
        else {
            this.rttUs = rttUs;
        }
        this.lossPct = lossPct;
    }

    public SrFullPathMetric(final int rttMs, final int rttUs, final int lossPct) {
        this.rttMs = rttMs;
        this.rttUs = rttUs;
        this.lossPct = lossPct;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SrFullPathMetric)) {
            return false;
        }
        final SrFullPathMetric srFullPathMetric = (SrFullPathMetric)o;
        return this.rttMs == srFullPathMetric.rttMs && this.rttUs == srFullPathMetric.rttUs && this.lossPct == srFullPathMetric.lossPct;
    }

    @Override
    public final int hashCode() {
        // Example: rttMs 10, rttUs 0 and lossPct 1 give (10*31+0)*31+1 = 9611.
        return Integer.hashCode(this.lossPct) + (Integer.hashCode(this.rttMs) * 0x1F + Integer.hashCode(this.rttUs)) * 0x1F;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SrFullPathMetric(rttMs=");
        sb.append(this.rttMs);
        sb.append(", rttUs=");
        sb.append(this.rttUs);
        sb.append(", lossPct=");
        sb.append(this.lossPct);
        sb.append(')');
        return sb.toString();
    }
}
