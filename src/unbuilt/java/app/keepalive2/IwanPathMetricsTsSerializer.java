/*
 * Writes and reads IwanPathMetricsTs as a two-element structure, with active at index 0 and
 * servers at index 1. Writing skips a null field unless the per-element check on the descriptor is
 * true. Reading walks element indices until -1 and sets one mask bit for each element seen. The
 * IwanPathMetricsTs mask constructor then turns absent fields into null.
 */
package app.keepalive2;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

public final class IwanPathMetricsTsSerializer implements e5.z_2 {
    public static final IwanPathMetricsTsSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        final IwanPathMetricsTsSerializer iwanPathMetricsTsSerializer = new IwanPathMetricsTsSerializer();
        INSTANCE = iwanPathMetricsTsSerializer;
        final e5.r0_2 ps = new e5.r0_2("com.pelvafen.client.keepalive.IwanPathMetricsTs", iwanPathMetricsTsSerializer, 2);
        // Names are added in index order, so active is element 0 and servers is element 1,
        // matching the indices used below.
        ps.l("active", true);
        ps.l("servers", true);
        descriptor = ps;
    }

    @Override
    public final a5.a_2[] a() {
        a5.a_2[] kSerializerArr = IwanPathMetricsTs.$childSerializers;
        // Both entries pass their underlying serializer through a.a_2.I0, while serialize and
        // deserialize call the underlying ones directly.
        return new a5.a_2[]{a.a_2.I0(IwanActiveSerializer.INSTANCE), a.a_2.I0(kSerializerArr[1])};
    }

    @Override
    public final void b(final g5.w_2 valueWriter2, final Object o) {
        final IwanPathMetricsTs iwanPathMetricsTs = (IwanPathMetricsTs) o;
        h4.h_2.e(iwanPathMetricsTs, "value");
        final e5.r0_2 desc = IwanPathMetricsTsSerializer.descriptor;
        final g5.w_2 beginStructure = valueWriter2.a(desc);
        final IwanPathMetricsTsCompanion companion = IwanPathMetricsTs.Companion;
        final boolean shouldEncodeElementDefault = beginStructure.w(desc);
        final IwanActive active = iwanPathMetricsTs.active;
        // A null active is skipped unless the check is true. Decoding maps a missing element to
        // null, so skipping loses nothing on the round trip.
        if (shouldEncodeElementDefault || active != null) {
            beginStructure.p(desc, 0, IwanActiveSerializer.INSTANCE, active);
        }
        if (beginStructure.w(desc) || iwanPathMetricsTs.servers != null) {
            beginStructure.p(desc, 1, IwanPathMetricsTs.$childSerializers[1], iwanPathMetricsTs.servers);
        }
        beginStructure.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return IwanPathMetricsTsSerializer.descriptor;
    }

    @Override
    public final Object d(final d5.b_2 valueHolder2) {
        final e5.r0_2 desc = IwanPathMetricsTsSerializer.descriptor;
        final d5.a_2 beginStructure = valueHolder2.l(desc);
        final a5.a_2[] $childSerializers = IwanPathMetricsTs.$childSerializers;
        IwanActive iwanActive = null;
        List list = null;
        int n = 0;
        boolean reading = true;
        while (reading) {
            final int index = beginStructure.v(desc);
            if (index == -1) {
                reading = false;
            }
            else if (index != 0) {
                if (index != 1) {
                    throw new UnknownFieldException(index);
                }
                // The list decoded so far is passed back in, as is done for active below. A
                // repeated element is therefore decoded with the earlier value available.
                list = (List) beginStructure.b(desc, 1, $childSerializers[1], list);
                n |= 0x2;
            }
            else {
                iwanActive = (IwanActive) beginStructure.b(desc, 0, IwanActiveSerializer.INSTANCE, iwanActive);
                n |= 0x1;
            }
        }
        beginStructure.C(desc);
        // Example: input holding only servers gives n = 0x2, so active is null and servers keeps
        // the decoded list.
        return new IwanPathMetricsTs(n, iwanActive, list);
    }
}
