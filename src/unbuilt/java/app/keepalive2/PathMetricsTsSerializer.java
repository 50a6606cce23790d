/*
 * Writes and reads PathMetricsTs as three elements: sample_ts_ms at index 0, then sr at 1 and iwan
 * at 2. Index 0 is always written with PathMetricsTs's own child table and is decoded as a List.
 * sr and iwan go through SrPathMetricsTsSerializer and IwanPathMetricsTsSerializer, and a null one
 * is skipped unless the descriptor check is true. Decoding builds a three-bit presence mask and
 * passes it with the values to the PathMetricsTs mask constructor.
 */
package app.keepalive2;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

public final class PathMetricsTsSerializer implements e5.z_2 {
    public static final PathMetricsTsSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        final PathMetricsTsSerializer pathMetricsTsSerializer = new PathMetricsTsSerializer();
        INSTANCE = pathMetricsTsSerializer;
        final e5.r0_2 ps = new e5.r0_2("com.pelvafen.client.keepalive.PathMetricsTs", pathMetricsTsSerializer, 3);
        // Only sample_ts_ms is flagged false. sr and iwan are flagged true, which fits serialize
        // writing index 0 every time.
        ps.l("sample_ts_ms", false);
        ps.l("sr", true);
        ps.l("iwan", true);
        descriptor = ps;
    }

    @Override
    public final a5.a_2[] a() {
        final a5.a_2[] $childSerializers = PathMetricsTs.childSerializers;
        // Slot 0 comes from the shared table, while sr and iwan pass their serializers through
        // a.a_2.I0.
        return new a5.a_2[] {$childSerializers[0], a.a_2.I0(SrPathMetricsTsSerializer.INSTANCE), a.a_2.I0(IwanPathMetricsTsSerializer.INSTANCE)};
    }

    @Override
    public final void b(final g5.w_2 valueWriter2, final Object o) {
        final PathMetricsTs pathMetricsTs2 = (PathMetricsTs) o;
        h4.h_2.e(pathMetricsTs2, "value");
        final e5.r0_2 desc = PathMetricsTsSerializer.descriptor;
        final g5.w_2 beginStructure = valueWriter2.a(desc);
        beginStructure.q(desc, 0, PathMetricsTs.childSerializers[0], pathMetricsTs2.sampleTsMs);
        if (beginStructure.w(desc) || pathMetricsTs2.sr != null) {
            beginStructure.p(desc, 1, SrPathMetricsTsSerializer.INSTANCE, pathMetricsTs2.sr);
        }
        if (beginStructure.w(desc) || pathMetricsTs2.iwan != null) {
            beginStructure.p(desc, 2, IwanPathMetricsTsSerializer.INSTANCE, pathMetricsTs2.iwan);
        }
        beginStructure.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return PathMetricsTsSerializer.descriptor;
    }

    @Override
    public final Object d(final d5.b_2 valueHolder2) {
        final e5.r0_2 desc = PathMetricsTsSerializer.descriptor;
        final d5.a_2 beginStructure = valueHolder2.l(desc);
        final a5.a_2[] $childSerializers = PathMetricsTs.childSerializers;
        int n = 0;
        List list = null;
        Object sr = null;
        Object iwan = null;
        boolean reading = true;
        while (reading) {
            final int index = beginStructure.v(desc);
            if (index == -1) {
                reading = false;
            }
            else if (index != 0) {
                if (index != 1) {
                    if (index != 2) {
                        throw new UnknownFieldException(index);
                    }
                    iwan = beginStructure.b(desc, 2, IwanPathMetricsTsSerializer.INSTANCE, iwan);
                    n |= 0x4;
                }
                else {
                    // sr and iwan are held as Object during the loop and cast only when the result
                    // is built.
                    sr = beginStructure.b(desc, 1, SrPathMetricsTsSerializer.INSTANCE, sr);
                    n |= 0x2;
                }
            }
            else {
                // Index 0 is decoded with x rather than the b call used for the nested objects,
                // and the previous list is passed back in.
                list = (List)beginStructure.x(desc, 0, $childSerializers[0], list);
                n |= 0x1;
            }
        }
        beginStructure.C(desc);
        // Example: sample_ts_ms and iwan present give n = 0x5, while sr stays null with bit 1
        // clear.
        return new PathMetricsTs(n, list, (SrPathMetricsTs)sr, (IwanPathMetricsTs)iwan);
    }
}
