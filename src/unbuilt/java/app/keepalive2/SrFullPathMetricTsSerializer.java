package app.keepalive2;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SrFullPathMetricTs; both list fields are required.
 */
public final class SrFullPathMetricTsSerializer implements e5.z_2 {
    public static final SrFullPathMetricTsSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        final SrFullPathMetricTsSerializer sr = new SrFullPathMetricTsSerializer();
        INSTANCE = sr;
        final e5.r0_2 ps = new e5.r0_2("com.pelvafen.client.keepalive.SrFullPathMetricTs", sr, 2);
        ps.l("rtt_us", false);
        ps.l("loss_pct", false);
        descriptor = ps;
    }

    @Override
    public final a5.a_2[] a() {
        final a5.a_2[] $childSerializers = SrFullPathMetricTs.$childSerializers;
        // Child serializers come from the data class so that encoding and decoding share them.
        return new a5.a_2[] {$childSerializers[0], $childSerializers[1]};
    }

    @Override
    public final void b(final g5.w_2 valueWriter2, final Object o) {
        final SrFullPathMetricTs srFullPathMetricTs2 = (SrFullPathMetricTs) o;
        h4.h_2.e(srFullPathMetricTs2, "value");
        final e5.r0_2 desc = SrFullPathMetricTsSerializer.descriptor;
        final g5.w_2 beginStructure = valueWriter2.a(desc);
        final a5.a_2[] $childSerializers = SrFullPathMetricTs.$childSerializers;
        // Both fields are always written, since neither is optional.
        beginStructure.q(desc, 0, $childSerializers[0], srFullPathMetricTs2.rttUs);
        beginStructure.q(desc, 1, $childSerializers[1], srFullPathMetricTs2.lossPct);
        beginStructure.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return SrFullPathMetricTsSerializer.descriptor;
    }

    @Override
    public final Object d(final d5.b_2 valueHolder2) {
        final e5.r0_2 desc = SrFullPathMetricTsSerializer.descriptor;
        final d5.a_2 beginStructure = valueHolder2.l(desc);
        final a5.a_2[] $childSerializers = SrFullPathMetricTs.$childSerializers;
        // Bits 0x1 and 0x2 mark rtt_us and loss_pct as read.
        boolean reading = true;
        int n = 0;
        List list = null;
        List list2 = null;
        while (reading) {
            final int index = beginStructure.v(desc);
            if (index == -1) {
                reading = false;
            }
            else if (index != 0) {
                if (index != 1) {
                    throw new UnknownFieldException(index);
                }
                // The previous value is passed in, so a repeated key is merged or replaced by the
                // decoder.
                list2 = (List)beginStructure.x(desc, 1, $childSerializers[1], list2);
                n |= 0x2;
            }
            else {
                list = (List)beginStructure.x(desc, 0, $childSerializers[0], list);
                n |= 0x1;
            }
        }
        beginStructure.C(desc);
        // The constructor checks the mask for the required fields.
        return new SrFullPathMetricTs(n, list, list2);
    }
}
