package app.keepalive2;

import kotlinx.serialization.UnknownFieldException;

public final class SrEntryMetricSerializer implements e5.z_2 {
    public static final SrEntryMetricSerializer INSTANCE = new SrEntryMetricSerializer();
    public static final e5.r0_2 descriptor;

    static {
        // Four elements: id and latency_ms are required, latency_us and full_path may be absent.
        e5.r0_2 serialDesc = new e5.r0_2("com.pelvafen.client.keepalive.SrEntryMetric", INSTANCE, 4);
        serialDesc.l("id", false);
        serialDesc.l("latency_ms", false);
        serialDesc.l("latency_us", true);
        serialDesc.l("full_path", true);
        descriptor = serialDesc;
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final a5.a_2[] a() {
        // The three ints use the int serializer; full_path is wrapped to accept null.
        return new a5.a_2[]{e5.e0_2.a, e5.e0_2.a, e5.e0_2.a, a.a_2.I0(SrFullPathMetricSerializer.INSTANCE)};
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = descriptor;
        d5.a_2 reader = decoder.l(desc);
        // Bit i is set when element i was read; the SrEntryMetric constructor checks bits 0 and 1
        // and defaults the rest.
        int mask = 0;
        int id2 = 0;
        int latencyMs2 = 0;
        int latencyUs = 0;
        SrFullPathMetric fullPath2 = null;
        int readSize = 1;
        while (readSize != 0) {
            int index = reader.v(desc);
            if (index == -1) {
                readSize = 0;
            } else if (index == 0) {
                id2 = reader.w(desc, 0);
                mask |= 1;
            } else if (index == 1) {
                latencyMs2 = reader.w(desc, 1);
                mask |= 2;
            } else if (index == 2) {
                latencyUs = reader.w(desc, 2);
                mask |= 4;
            } else if (index != 3) {
                throw new UnknownFieldException(index);
            } else {
                // The previous value is passed in, so a repeated full_path element is decoded with
                // the earlier one available.
                fullPath2 = (SrFullPathMetric) reader.b(desc, 3, SrFullPathMetricSerializer.INSTANCE, fullPath2);
                mask |= 8;
            }
        }
        reader.C(desc);
        return new SrEntryMetric(mask, id2, latencyMs2, latencyUs, fullPath2);
    }

    @Override
    public final void b(g5.w_2 output, Object obj) {
        SrEntryMetric value = (SrEntryMetric) obj;
        h4.h_2.e(value, "value");
        e5.r0_2 serialDesc = descriptor;
        g5.w_2 encoder = output.a(serialDesc);
        encoder.l(0, value.id, serialDesc);
        encoder.l(1, value.latencyMs, serialDesc);
        encoder.l(2, value.latencyUs, serialDesc);
        // full_path is written only when non-null, unless the format asks for default values too.
        if (encoder.w(serialDesc) || value.fullPath != null) {
            encoder.p(serialDesc, 3, SrFullPathMetricSerializer.INSTANCE, value.fullPath);
        }
        encoder.v(serialDesc);
    }
}
