package app.keepalive2;

import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SrFullPathMetric; rtt_ms and loss_pct are required, rtt_us is optional.
 */
public final class SrFullPathMetricSerializer implements e5.z_2 {
    public static final SrFullPathMetricSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        final SrFullPathMetricSerializer sr = new SrFullPathMetricSerializer();
        INSTANCE = sr;
        final e5.r0_2 ps = new e5.r0_2("com.pelvafen.client.keepalive.SrFullPathMetric", sr, 3);
        ps.l("rtt_ms", false);
        // Optional field: if it is absent, the constructor sets it to 0.
        ps.l("rtt_us", true);
        ps.l("loss_pct", false);
        descriptor = ps;
    }

    @Override
    public final a5.a_2[] a() {
        return new a5.a_2[] { e5.e0_2.a, e5.e0_2.a, e5.e0_2.a };
    }

    @Override
    public final void b(final g5.w_2 valueWriter2, final Object o) {
        final SrFullPathMetric srFullPathMetric = (SrFullPathMetric) o;
        h4.h_2.e(srFullPathMetric, "value");
        final e5.r0_2 desc = SrFullPathMetricSerializer.descriptor;
        final g5.w_2 beginStructure = valueWriter2.a(desc);
        final int rttMs = srFullPathMetric.rttMs;
        beginStructure.l(0, rttMs, desc);
        // rttUs is written only when it is non-zero or the format encodes defaults, because 0 is
        // its default.
        if (beginStructure.w(desc) || srFullPathMetric.rttUs != 0) {
            beginStructure.l(1, srFullPathMetric.rttUs, desc);
        }
        beginStructure.l(2, srFullPathMetric.lossPct, desc);
        beginStructure.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return SrFullPathMetricSerializer.descriptor;
    }

    @Override
    public final Object d(final d5.b_2 valueHolder2) {
        final e5.r0_2 desc = SrFullPathMetricSerializer.descriptor;
        final d5.a_2 beginStructure = valueHolder2.l(desc);
        // Bits 0x1, 0x2 and 0x4 mark rtt_ms, rtt_us and loss_pct; the constructor requires 0x1 and
        // 0x4.
        int n = 0;
        int lossPct = 0;
        int rttUs = 0;
        int rttMs = 0;
        boolean reading = true;
        while (reading) {
            final int index = beginStructure.v(desc);
            if (index == -1) {
                reading = false;
            }
            else if (index != 0) {
                if (index != 1) {
                    if (index != 2) {
                        // An index outside the three declared fields aborts decoding.
                        throw new UnknownFieldException(index);
                    }
                    lossPct = beginStructure.w(desc, 2);
                    n |= 0x4;
                }
                else {
                    rttUs = beginStructure.w(desc, 1);
                    n |= 0x2;
                }
            }
            else {
                rttMs = beginStructure.w(desc, 0);
                n |= 0x1;
            }
        }
        beginStructure.C(desc);
        // Throws there if a required field was missing.
        return new SrFullPathMetric(n, rttMs, rttUs, lossPct);
    }
}
