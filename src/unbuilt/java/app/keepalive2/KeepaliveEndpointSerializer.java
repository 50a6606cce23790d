/*
 * Encodes and decodes KeepaliveEndpoint as two optional elements, endpoint at index 0 and interval
 * at index 1. Encoding can leave out a field equal to its default. Decoding marks each read
 * element in a bit mask, which the KeepaliveEndpoint constructor uses to put defaults back for the
 * rest.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class KeepaliveEndpointSerializer implements e5.z_2 {
    public static final KeepaliveEndpointSerializer INSTANCE = new KeepaliveEndpointSerializer();
    public static final e5.r0_2 descriptor;

    static {
        e5.r0_2 generatedDescriptor = new e5.r0_2("com.pelvafen.client.keepalive.KeepaliveEndpoint", INSTANCE, 2);
        generatedDescriptor.l("endpoint", true);
        generatedDescriptor.l("interval", true);
        descriptor = generatedDescriptor;
    }

    // Serializers of the elements, in element order.
    @Override
    public final a5.a_2[] a() {
        return new a5.a_2[]{e5.b1_2.a, e5.e0_2.a};
    }

    // Writes each field unless it holds its default and defaults are skipped.
    @Override
    public final void b(g5.w_2 encoder, Object value) {
        KeepaliveEndpoint endpointValue = (KeepaliveEndpoint) value;
        e5.r0_2 desc = KeepaliveEndpointSerializer.descriptor;
        g5.w_2 output = encoder.a(desc);
        boolean encodeDefaults = output.w(desc);
        String endpoint = endpointValue.endpoint;
        // The skip tests use "" and 600, the same values the deserialization constructor fills in,
        // so a skipped field reads back unchanged.
        if (encodeDefaults || !Intrinsics.areEqual(endpoint, "")) {
            output.u(desc, 0, endpoint);
        }
        boolean encodeDefaults1 = output.w(desc);
        int interval = endpointValue.interval;
        if (encodeDefaults1 || interval != 600) {
            output.l(1, interval, desc);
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
        e5.r0_2 desc = KeepaliveEndpointSerializer.descriptor;
        d5.a_2 input = decoder.l(desc);
        String endpoint = null;
        int reading = 1;
        int seen = 0;
        // interval starts at 0, but if index 1 never arrives bit 2 stays clear and the constructor
        // uses 600 instead.
        int interval = 0;
        while (reading != 0) {
            // -1 ends the loop; index 0 sets bit 1, index 1 sets bit 2, and any other index throws
            // UnknownFieldException.
            int index = input.v(desc);
            if (index != -1) {
                if (index != 0) {
                    if (index != 1) {
                        throw new UnknownFieldException(index);
                    }
                    interval = input.w(desc, 1);
                    seen |= 2;
                    continue;
                }
                endpoint = input.D(desc, 0);
                seen |= 1;
                continue;
            }
            reading = 0;
        }
        input.C(desc);
        // Arguments go in the order endpoint, seen, interval that this constructor expects.
        return new KeepaliveEndpoint(endpoint, seen, interval);
    }
}
