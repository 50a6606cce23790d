package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class SRUpdateRefSerializer implements e5.z_2 {
    public static final SRUpdateRefSerializer INSTANCE = new SRUpdateRefSerializer();
    public static final e5.r0_2 descriptor;

    static {
        // Three optional elements in this order: updated, version, hash.
        e5.r0_2 generatedDescriptor = new e5.r0_2("com.pelvafen.client.keepalive.SRUpdateRef", INSTANCE, 3);
        generatedDescriptor.l("updated", true);
        generatedDescriptor.l("version", true);
        generatedDescriptor.l("hash", true);
        descriptor = generatedDescriptor;
    }

    // Serializers of the elements, in element order.
    @Override
    public final a5.a_2[] a() {
        a5.a_2[] children = new a5.a_2[3];
        children[0] = e5.f_2.a;
        // Both string elements share one serializer.
        children[2] = children[1] = e5.b1_2.a;
        return children;
    }

    // Writes each field unless it holds its default and defaults are skipped.
    @Override
    public final void b(g5.w_2 encoder, Object value) {
        SrUpdateRef ref = (SrUpdateRef) value;
        e5.r0_2 desc = SRUpdateRefSerializer.descriptor;
        g5.w_2 output = encoder.a(desc);
        boolean encodeDefaults = output.w(desc);
        boolean updated = ref.updated;
        // A false flag and an empty version or hash are defaults and are skipped unless defaults
        // are encoded.
        if (encodeDefaults || updated) {
            output.c(desc, 0, updated);
        }
        boolean encodeDefaults1 = output.w(desc);
        String version = ref.version;
        if (encodeDefaults1 || !Intrinsics.areEqual(version, "")) {
            output.u(desc, 1, version);
        }
        boolean encodeDefaults2 = output.w(desc);
        String hash = ref.hash;
        if (encodeDefaults2 || !Intrinsics.areEqual(hash, "")) {
            output.u(desc, 2, hash);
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
        e5.r0_2 desc = SRUpdateRefSerializer.descriptor;
        d5.a_2 input = decoder.l(desc);
        String version = null;
        int reading = 1;
        int seen = 0;
        boolean updated = false;
        String hash = null;
        // Bits: 1 updated, 2 version, 4 hash. Any other index throws.
        while (reading != 0) {
            int index = input.v(desc);
            if (index != -1) {
                if (index != 0) {
                    if (index != 1) {
                        if (index != 2) {
                            throw new UnknownFieldException(index);
                        }
                        hash = input.D(desc, 2);
                        seen |= 4;
                        continue;
                    }
                    version = input.D(desc, 1);
                    seen |= 2;
                    continue;
                }
                updated = input.q(desc, 0);
                seen |= 1;
                continue;
            }
            reading = 0;
        }
        input.C(desc);
        // Constructor order is seen, version, hash, updated, which differs from the element order.
        return new SrUpdateRef(seen, version, hash, updated);
    }
}
