/*
 * Holds an optional active entry and an optional list of site groups for kotlinx.serialization,
 * compared and hashed by value with null allowed in both fields.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SrPathMetrics {
    public static final SrPathMetricsCompanion Companion = new SrPathMetricsCompanion();
    /**
     * Index 0 is null because SrPathMetricsSerializer names SrActiveSerializer directly; index 1
     * is the list serializer for SrGroupMetric elements.
     */
    public static final KSerializer[] $childSerializers = {null, new ArrayListSerializer(SrGroupMetricSerializer.INSTANCE)};
    public final SrActive active;
    public final List sites;

    // Used by deserialization: bits of seen mark the fields that were present.
    public SrPathMetrics(int seen, SrActive active, List sites) {
        if ((seen & 1) == 0) {
            this.active = null;
        } else {
            this.active = active;
        }
        if ((seen & 2) == 0) {
            this.sites = null;
        } else {
            this.sites = sites;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SrPathMetrics)) {
            return false;
        }
        SrPathMetrics other = (SrPathMetrics) o;
        SrActive otherActive = other.active;
        if (!Intrinsics.areEqual(this.active, otherActive)) {
            return false;
        }
        if (!Intrinsics.areEqual(sites, other.sites)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        SrActive active = this.active;
        // A null field contributes 0 to the hash, so an instance with both fields null hashes to
        // 0.
        int result = (active == null ? 0 : active.hashCode()) * 31;
        List sites = this.sites;
        return result + (sites != null ? sites.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "SrPathMetrics(active=" + active + ", srs=" + sites + ")";
    }

    /**
     * Direct constructor that stores both values as given, null included.
     */
    public SrPathMetrics(SrActive active, ArrayList sites) {
        this.active = active;
        this.sites = sites;
    }
}
