/*
 * Immutable pair made of an optional IwanActive and an optional servers list. On decoding, the
 * mask-taking constructor keeps a field only when its bit is set and stores null otherwise, so
 * there is no required-field check. The child-serializer table holds the serializer for servers at
 * slot 1, built around IwanServerTsSerializer.
 */
package app.keepalive2;

import java.util.ArrayList;
import java.util.List;

public final class IwanPathMetricsTs {
    public static final IwanPathMetricsTsCompanion Companion;
    public static final a5.a_2[] $childSerializers;
    public final IwanActive active;
    public final List servers;

    static {
        Companion = new IwanPathMetricsTsCompanion();
        $childSerializers = new a5.a_2[]{
                null,
                new e5.c_2(IwanServerTsSerializer.INSTANCE)
        };
    }

    /**
     * Bit 0 controls active and bit 1 controls servers; n = 0 produces an object with both fields
     * null.
     */
    public IwanPathMetricsTs(final int n, final IwanActive active, final List servers) {
        if ((n & 0x1) == 0x0) {
            this.active = null;
        }
        else {
            this.active = active;
        }
        if ((n & 0x2) == 0x0) {
            this.servers = null;
        }
        else {
            this.servers = servers;
        }
    }

    public IwanPathMetricsTs(final IwanActive active, final ArrayList servers) {
        this.active = active;
        this.servers = servers;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IwanPathMetricsTs)) {
            return false;
        }
        final IwanPathMetricsTs iwanPathMetricsTs = (IwanPathMetricsTs)o;
        return h4.h_2.a(this.active, iwanPathMetricsTs.active) && h4.h_2.a(this.servers, iwanPathMetricsTs.servers);
    }

    @Override
    public final int hashCode() {
        final IwanActive active = this.active;
        int hashCode;
        if (active == null) {
            hashCode = 0;
        }
        else {
            // active adds only its id to the hash. For example, id 5 with an empty servers list
            // (hash 1) gives 5*31+1 = 156, and both fields null give 0.
            hashCode = Integer.hashCode(active.id);
        }
        final List servers = this.servers;
        int hashCode2 = 0;
        if (servers != null) {
            hashCode2 = servers.hashCode();
        }
        return hashCode * 0x1F + hashCode2;
    }

    @Override
    public final String toString() {
        return "IwanPathMetricsTs(active=" + this.active + ", servers=" + this.servers + ')';
    }
}
