/*
 * Per-SR latency entry. id and latencyMs are required, while latencyUs and the nested full-path
 * metric are optional. The plain constructor builds values directly. The seen0 constructor is what
 * SrEntryMetricSerializer calls after decoding: it demands bits 0 and 1 and uses bits 2 and 3 to
 * choose between decoded values and defaults. equals and hashCode cover all four fields, and
 * fullPath is compared null-safely.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.internal.PluginExceptionsKt;

public final class SrEntryMetric {
    public static final SrEntryMetricCompanion Companion = new SrEntryMetricCompanion();
    public final int id;
    public final int latencyMs;
    public final int latencyUs;
    public final SrFullPathMetric fullPath;

    public SrEntryMetric(int id, int latencyMs, int latencyUs, SrFullPathMetric fullPath) {
        this.id = id;
        this.latencyMs = latencyMs;
        this.latencyUs = latencyUs;
        this.fullPath = fullPath;
    }

    public SrEntryMetric(int seen0, int id, int latencyMs, int latencyUs, SrFullPathMetric fullPath) {
        // Masking with 3 keeps only the two required bits. For example, seen0 = 5 (id and
        // latencyUs) masks to 1, not 3, so the missing latency_ms is reported. Bits 2 and 3 are
        // ignored in this check.
        if (3 != (seen0 & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seen0, 3, SrEntryMetricSerializer.descriptor);
            throw null;
        }
        this.id = id;
        this.latencyMs = latencyMs;
        // A missing latency_us becomes 0, so an absent value cannot be told apart from a real 0
        // after decoding.
        if ((seen0 & 4) == 0) {
            this.latencyUs = 0;
        } else {
            this.latencyUs = latencyUs;
        }
        if ((seen0 & 8) == 0) {
            this.fullPath = null;
        } else {
            this.fullPath = fullPath;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrEntryMetric)) {
            return false;
        }
        SrEntryMetric srEntryMetric = (SrEntryMetric) obj;
        if (this.id != srEntryMetric.id || this.latencyMs != srEntryMetric.latencyMs || this.latencyUs != srEntryMetric.latencyUs || !Intrinsics.areEqual(this.fullPath, srEntryMetric.fullPath)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds id, latencyMs and latencyUs with multiplier 31, then adds fullPath's hash, or 0
        // when fullPath is null. For example, id 1 with all else 0 and no fullPath gives
        // ((31+0)*31+0)*31 = 29791.
        int hash = ((Integer.hashCode(this.id) * 31 + Integer.hashCode(this.latencyMs)) * 31 + Integer.hashCode(this.latencyUs)) * 31;
        SrFullPathMetric fullPath = this.fullPath;
        return hash + (fullPath == null ? 0 : fullPath.hashCode());
    }

    @Override
    public final String toString() {
        return "SrEntryMetric(id=" + this.id + ", latencyMs=" + this.latencyMs + ", latencyUs=" + this.latencyUs + ", fullPath=" + this.fullPath + ")";
    }
}
