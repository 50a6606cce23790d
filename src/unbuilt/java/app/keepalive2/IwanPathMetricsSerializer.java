package app.keepalive2;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

public final class IwanPathMetricsSerializer implements e5.z_2 {
    public static final IwanPathMetricsSerializer INSTANCE = new IwanPathMetricsSerializer();
    public static final e5.r0_2 descriptor;

    static {
        // Both elements are optional, so an empty object decodes to an instance with both fields
        // null.
        e5.r0_2 serialDesc = new e5.r0_2("com.pelvafen.client.keepalive.IwanPathMetrics", INSTANCE, 2);
        serialDesc.l("active", true);
        serialDesc.l("servers", true);
        descriptor = serialDesc;
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final a5.a_2[] a() {
        a5.a_2[] childSerializers = IwanPathMetrics.$childSerializers;
        // Both child serializers are wrapped to accept null, matching the optional elements.
        return new a5.a_2[]{a.a_2.I0(IwanActiveSerializer.INSTANCE), a.a_2.I0(childSerializers[1])};
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = descriptor;
        d5.a_2 reader = decoder.l(desc);
        a5.a_2[] childSerializers = IwanPathMetrics.$childSerializers;
        int mask = 0;
        IwanActive active2 = null;
        int readSize = 1;
        List list = null;
        while (readSize != 0) {
            int index = reader.v(desc);
            if (index == -1) {
                readSize = 0;
            } else if (index == 0) {
                active2 = (IwanActive) reader.b(desc, 0, IwanActiveSerializer.INSTANCE, active2);
                mask |= 1;
            } else if (index == 1) {
                // The previous list is passed in, so a repeated servers element is decoded with
                // the earlier one available.
                list = (List) reader.b(desc, 1, childSerializers[1], list);
                mask |= 2;
            } else {
                throw new UnknownFieldException(index);
            }
        }
        reader.C(desc);
        return new IwanPathMetrics(mask, active2, list);
    }

    @Override
    public final void b(g5.w_2 output, Object value) {
        IwanPathMetrics value2 = (IwanPathMetrics) value;
        h4.h_2.e(value2, "value");
        e5.r0_2 serialDesc = descriptor;
        g5.w_2 encoder = output.a(serialDesc);
        IwanPathMetricsCompanion iwanPathMetricsCompanion = IwanPathMetrics.Companion;
        // Each field is written only when non-null, unless the format asks for default values too.
        if (encoder.w(serialDesc) || value2.active != null) {
            encoder.p(serialDesc, 0, IwanActiveSerializer.INSTANCE, value2.active);
        }
        if (encoder.w(serialDesc) || value2.servers != null) {
            encoder.p(serialDesc, 1, IwanPathMetrics.$childSerializers[1], value2.servers);
        }
        encoder.v(serialDesc);
    }
}
