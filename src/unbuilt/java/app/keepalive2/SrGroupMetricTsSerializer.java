package app.keepalive2;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SrGroupMetricTs: id and sr are both required, so their flag is false.
 */
public final class SrGroupMetricTsSerializer implements e5.z_2 {
    public static final SrGroupMetricTsSerializer INSTANCE = new SrGroupMetricTsSerializer();
    public static final e5.r0_2 descriptor;

    static {
        e5.r0_2 classDescriptor = new e5.r0_2("com.pelvafen.client.keepalive.SrGroupMetricTs", INSTANCE, 2);
        classDescriptor.l("id", false);
        classDescriptor.l("sr", false);
        descriptor = classDescriptor;
    }

    @Override
    public final a5.a_2[] a() {
        // Reuses the list serializer held by the model class, so encoding and decoding share one
        // instance.
        a5.a_2 srSerializer = SrGroupMetricTs.childSerializers[1];
        return new a5.a_2[]{
                e5.e0_2.a,
                srSerializer
        };
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final void b(g5.w_2 encoder, Object value) {
        SrGroupMetricTs obj = (SrGroupMetricTs) value;
        h4.h_2.e(obj, "value");
        e5.r0_2 descriptor = SrGroupMetricTsSerializer.descriptor;
        g5.w_2 output = encoder.a(descriptor);

        // Both fields are always written, with no skipping of defaults, because neither field is
        // optional.
        output.l(0, obj.id, descriptor);
        output.q(descriptor, 1, SrGroupMetricTs.childSerializers[1], obj.sr);
        output.v(descriptor);
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 descriptor = SrGroupMetricTsSerializer.descriptor;
        d5.a_2 input = decoder.l(descriptor);
        a5.a_2[] childSerializers = SrGroupMetricTs.childSerializers;
        List srList = null;
        // One bit per field that was present in the input
        int seenFields = 0;

        // id starts at 0 here; if it is absent, the set bits still show that it was missing.
        int id = 0;
        boolean running = true;
        while (running) {
            int index = input.v(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    id = input.w(descriptor, 0);
                    seenFields |= 1;
                    break;
                case 1:
                    // The earlier list is passed in, so a repeated sr key is decoded with the
                    // earlier list as the starting point.
                    srList = (List) input.x(descriptor, 1, childSerializers[1], srList);
                    seenFields |= 2;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }

        input.C(descriptor);
        // The constructor is responsible for checking that bits 1 and 2 were both seen.
        return new SrGroupMetricTs(seenFields, id, srList);
    }
}
