/*
 * Holds an optional SrActive and an optional list of site entries, with equality, hashing and text
 * form computed from both fields. One constructor takes a presence bitmask from deserialization
 * and drops fields whose bit is clear. The other takes the values directly.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SrPathMetricsTs {

    public static final SrPathMetricsTsCompanion Companion = new SrPathMetricsTsCompanion();
    /**
     * Index 1 encodes the sites list entry by entry with SrGroupMetricTsSerializer. Index 0 is
     * null because the serializer uses SrActiveSerializer directly and only reads index 1.
     */
    public static final KSerializer[] childSerializers = {null, new ArrayListSerializer(SrGroupMetricTsSerializer.INSTANCE)};
    public final SrActive active;
    public final List sites;

    // bits of seen mark which fields were present; missing ones stay null
    public SrPathMetricsTs(int seen, SrActive srActive, List list) {
        // For example, seen = 1 keeps srActive but sets sites to null even when a non-null list is
        // passed.
        if ((seen & 1) == 0) {
            this.active = null;
        } else {
            this.active = srActive;
        }
        if ((seen & 2) == 0) {
            this.sites = null;
        } else {
            this.sites = list;
        }
    }

    public SrPathMetricsTs(SrActive srActive, ArrayList list) {
        this.active = srActive;
        this.sites = list;
    }

    public final String toString() {
        return "SrPathMetricsTs(active=" + this.active + ", sites=" + this.sites + ")";
    }

    public final int hashCode() {
        SrActive srActive = this.active;
        // Null fields hash as 0, so two instances with both fields null match in hashCode as well
        // as equals.
        int hashCode = (srActive == null ? 0 : srActive.hashCode()) * 31;
        List list = this.sites;
        return hashCode + (list != null ? list.hashCode() : 0);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrPathMetricsTs)) {
            return false;
        }
        SrPathMetricsTs that = (SrPathMetricsTs) obj;
        if (!Intrinsics.areEqual(this.active, that.active)) {
            return false;
        }
        return Intrinsics.areEqual(this.sites, that.sites);
    }
}
