/*
 * Holds the IWAN part of a path-metrics payload: an optional active server and an optional list of
 * servers. IwanPathMetricsSerializer decodes it and passes the mask of elements it saw to the
 * second constructor. The static $childSerializers array gives the list serializer at index 1, an
 * ArrayListSerializer over IwanServerSerializer. Index 0 is null because active uses
 * IwanActiveSerializer directly. Equality and hashing cover both fields and accept nulls.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;

import java.util.ArrayList;
import java.util.List;

public final class IwanPathMetrics {
    public static final IwanPathMetricsCompanion Companion = new IwanPathMetricsCompanion();
    public static final KSerializer[] $childSerializers;
    public final IwanActive active;
    public final List servers;

    public IwanPathMetrics(IwanActive active, ArrayList servers) {
        this.active = active;
        this.servers = servers;
    }

    /**
     * Both fields are optional. Bit 0 of seen0 marks active as read and bit 1 marks servers, and a
     * clear bit yields null. For example, seen0 = 2 keeps the list and discards whatever active
     * argument was passed.
     */
    public IwanPathMetrics(int seen0, IwanActive active, List list) {
        if ((seen0 & 1) == 0) {
            this.active = null;
        } else {
            this.active = active;
        }
        if ((seen0 & 2) == 0) {
            this.servers = null;
        } else {
            this.servers = list;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IwanPathMetrics)) {
            return false;
        }
        IwanPathMetrics otherMetrics = (IwanPathMetrics) other;
        if (!Intrinsics.areEqual(this.active, otherMetrics.active)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.servers, otherMetrics.servers)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result;
        IwanActive iwanActive = this.active;
        // The hash is serverId times 31 plus the list hash, each replaced by 0 when null. For
        // example, serverId 5 with no list gives 155, which agrees with equals because IwanActive
        // compares by serverId alone.
        int hashCode = (iwanActive != null ? Integer.hashCode(iwanActive.serverId) : 0) * 31;
        List list = this.servers;
        if (list != null) {
            result = list.hashCode();
        } else {
            result = 0;
        }
        return hashCode + result;
    }

    @Override
    public final String toString() {
        return "IwanPathMetrics(active=" + this.active + ", servers=" + this.servers + ")";
    }

    static {
        $childSerializers = new KSerializer[]{null, new ArrayListSerializer(IwanServerSerializer.INSTANCE)};
    }
}
