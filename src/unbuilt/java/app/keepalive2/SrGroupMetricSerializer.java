package app.keepalive2;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class SrGroupMetricSerializer implements e5.z_2 {
    public static final SrGroupMetricSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        SrGroupMetricSerializer srGroupMetricSerializer = new SrGroupMetricSerializer();
        INSTANCE = srGroupMetricSerializer;
        e5.r0_2 genDesc = new e5.r0_2("com.pelvafen.client.keepalive.SrGroupMetric", srGroupMetricSerializer, 2);
        // Both elements are required, so the decoded mask must be 3.
        genDesc.l("id", false);
        genDesc.l("sr", false);
        descriptor = genDesc;
    }

    @Override
    public final a5.a_2[] a() {
        // id is a plain int; sr reuses the list serializer held by SrGroupMetric.
        return new a5.a_2[]{e5.e0_2.a, SrGroupMetric.childSerializers[1]};
    }

    @Override
    public final void b(g5.w_2 encoder, Object value) {
        SrGroupMetric srGroupMetric = (SrGroupMetric) value;
        Intrinsics.checkNotNullParameter(srGroupMetric, "value");
        e5.r0_2 desc = descriptor;
        g5.w_2 beginStructure = encoder.a(desc);
        beginStructure.l(0, srGroupMetric.id, desc);
        // Both fields are always written, since neither has a default to skip.
        beginStructure.q(desc, 1, SrGroupMetric.childSerializers[1], srGroupMetric.sr);
        beginStructure.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = descriptor;
        d5.a_2 beginStructure = decoder.l(desc);
        a5.a_2[] childSerializers = SrGroupMetric.childSerializers;
        List sr = null;
        int reading = 1;
        int seen = 0;
        int id = 0;
        while (reading != 0) {
            int decodeElementIndex = beginStructure.v(desc);
            if (decodeElementIndex == -1) {
                reading = 0;
            } else if (decodeElementIndex == 0) {
                id = beginStructure.w(desc, 0);
                seen |= 1;
            } else if (decodeElementIndex != 1) {
                throw new UnknownFieldException(decodeElementIndex);
            } else {
                // The previous sr is passed in so a repeated element can be merged.
                sr = (List) beginStructure.x(desc, 1, childSerializers[1], sr);
                seen |= 2;
            }
        }
        beginStructure.C(desc);
        // The mask is checked by the constructor; bit 0 is id and bit 1 is sr.
        return new SrGroupMetric(seen, id, sr);
    }
}
