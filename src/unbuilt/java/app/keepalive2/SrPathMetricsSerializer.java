package app.keepalive2;

import java.util.List;

import kotlinx.serialization.UnknownFieldException;

public final class SrPathMetricsSerializer implements e5.z_2 {
    public static final SrPathMetricsSerializer INSTANCE = new SrPathMetricsSerializer();
    public static final e5.r0_2 descriptor;

    static {
        // Serial name and element names are wire format; both elements are optional.
        e5.r0_2 generatedDescriptor = new e5.r0_2("com.pelvafen.client.keepalive.SrPathMetrics", INSTANCE, 2);
        generatedDescriptor.l("active", true);
        generatedDescriptor.l("sites", true);
        descriptor = generatedDescriptor;
    }

    // Serializers of the elements, in element order; both are nullable.
    @Override
    public final a5.a_2[] a() {
        a5.a_2[] children = SrPathMetrics.$childSerializers;
        // Each element serializer is wrapped so that null is accepted; index 1 uses the list
        // serializer from SrPathMetrics.
        return new a5.a_2[]{a.a_2.I0(SrActiveSerializer.INSTANCE), a.a_2.I0(children[1])};
    }

    // Writes each field unless it is null and defaults are skipped.
    @Override
    public final void b(g5.w_2 encoder, Object value) {
        SrPathMetrics metrics = (SrPathMetrics) value;
        e5.r0_2 desc = SrPathMetricsSerializer.descriptor;
        g5.w_2 output = encoder.a(desc);
        SrPathMetricsCompanion companion = SrPathMetrics.Companion;
        boolean encodeDefaults = output.w(desc);
        SrActive active = metrics.active;
        // Null is the default for both fields, so a null field is left out unless defaults are
        // encoded.
        if (encodeDefaults || active != null) {
            output.p(desc, 0, SrActiveSerializer.INSTANCE, active);
        }
        boolean encodeDefaults1 = output.w(desc);
        List sites = metrics.sites;
        if (encodeDefaults1 || sites != null) {
            output.p(desc, 1, SrPathMetrics.$childSerializers[1], sites);
        }
        output.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    // Reads elements by index until the decoder reports the end (-1).
    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = SrPathMetricsSerializer.descriptor;
        d5.a_2 input = decoder.l(desc);
        a5.a_2[] children = SrPathMetrics.$childSerializers;
        SrActive active = null;
        int reading = 1;
        int seen = 0;
        List sites = null;
        while (reading != 0) {
            int index = input.v(desc);
            if (index != -1) {
                if (index != 0) {
                    if (index != 1) {
                        throw new UnknownFieldException(index);
                    }
                    // The previous value is passed in so the decoder can merge with it if the
                    // element repeats.
                    sites = (List) input.b(desc, 1, children[1], sites);
                    seen |= 2;
                    continue;
                }
                active = (SrActive) input.b(desc, 0, SrActiveSerializer.INSTANCE, active);
                seen |= 1;
                continue;
            }
            reading = 0;
        }
        input.C(desc);
        // Unset bits leave the matching field null.
        return new SrPathMetrics(seen, active, sites);
    }
}
