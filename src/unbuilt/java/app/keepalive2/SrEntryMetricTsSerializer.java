package app.keepalive2;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

public final class SrEntryMetricTsSerializer implements e5.z_2 {
    public static final SrEntryMetricTsSerializer INSTANCE = new SrEntryMetricTsSerializer();
    public static final e5.r0_2 descriptor;

    static {
        // Three elements: id and latency_us are required, and full_path may be absent.
        e5.r0_2 serialDesc = new e5.r0_2("com.pelvafen.client.keepalive.SrEntryMetricTs", INSTANCE, 3);
        serialDesc.l("id", false);
        serialDesc.l("latency_us", false);
        serialDesc.l("full_path", true);
        descriptor = serialDesc;
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final a5.a_2[] a() {
        return new a5.a_2[]{e5.e0_2.a, SrEntryMetricTs.$childSerializers[1], a.a_2.I0(SrFullPathMetricTsSerializer.INSTANCE)};
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = descriptor;
        d5.a_2 reader = decoder.l(desc);
        a5.a_2[] childSerializers = SrEntryMetricTs.$childSerializers;
        List latencyUs2 = null;
        int readSize = 1;
        int mask = 0;
        int id2 = 0;
        SrFullPathMetricTs fullPath2 = null;
        while (readSize != 0) {
            int index = reader.v(desc);
            if (index == -1) {
                readSize = 0;
            } else if (index == 0) {
                id2 = reader.w(desc, 0);
                mask |= 1;
            } else if (index == 1) {
                // latency_us is a non-nullable list, so a null here fails decoding, unlike the
                // nullable full_path.
                latencyUs2 = (List) reader.x(desc, 1, childSerializers[1], latencyUs2);
                mask |= 2;
            } else if (index != 2) {
                throw new UnknownFieldException(index);
            } else {
                fullPath2 = (SrFullPathMetricTs) reader.b(desc, 2, SrFullPathMetricTsSerializer.INSTANCE, fullPath2);
                mask |= 4;
            }
        }
        reader.C(desc);
        return new SrEntryMetricTs(mask, id2, latencyUs2, fullPath2);
    }

    @Override
    public final void b(g5.w_2 output, Object value) {
        SrEntryMetricTs value2 = (SrEntryMetricTs) value;
        h4.h_2.e(value2, "value");
        e5.r0_2 serialDesc = descriptor;
        g5.w_2 encoder = output.a(serialDesc);
        encoder.l(0, value2.id, serialDesc);
        // The latency series is always written; full_path below is skipped when null unless
        // defaults are encoded.
        encoder.q(serialDesc, 1, SrEntryMetricTs.$childSerializers[1], value2.latencyUs);
        if (encoder.w(serialDesc) || value2.fullPath != null) {
            encoder.p(serialDesc, 2, SrFullPathMetricTsSerializer.INSTANCE, value2.fullPath);
        }
        encoder.v(serialDesc);
    }
}
