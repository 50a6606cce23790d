/*
 * Encodes and decodes PostureConfigRef as two optional elements, version at index 0 and updated at
 * index 1. Values equal to "" or false may be left out. Decoding passes a bit mask of the elements
 * it read to the PostureConfigRef constructor, which restores those defaults for the rest.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class PostureConfigRefSerializer implements e5.z_2 {
    public static final PostureConfigRefSerializer INSTANCE = new PostureConfigRefSerializer();
    public static final e5.r0_2 descriptor;

    static {
        e5.r0_2 generatedDescriptor = new e5.r0_2("com.pelvafen.client.keepalive.PostureConfigRef", INSTANCE, 2);
        generatedDescriptor.l("version", true);
        generatedDescriptor.l("updated", true);
        descriptor = generatedDescriptor;
    }

    // Serializers of the elements, in element order.
    @Override
    public final a5.a_2[] a() {
        return new a5.a_2[]{e5.b1_2.a, e5.f_2.a};
    }

    // Writes each field unless it holds its default and defaults are skipped.
    @Override
    public final void b(g5.w_2 encoder, Object value) {
        PostureConfigRef ref = (PostureConfigRef) value;
        e5.r0_2 desc = PostureConfigRefSerializer.descriptor;
        g5.w_2 output = encoder.a(desc);
        boolean encodeDefaults = output.w(desc);
        String version = ref.version;
        // The skip tests use "" and false, the defaults the deserialization constructor restores,
        // so a skipped field reads back unchanged.
        if (encodeDefaults || !Intrinsics.areEqual(version, "")) {
            output.u(desc, 0, version);
        }
        boolean encodeDefaults1 = output.w(desc);
        boolean updated = ref.updated;
        if (encodeDefaults1 || updated) {
            output.c(desc, 1, updated);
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
        e5.r0_2 desc = PostureConfigRefSerializer.descriptor;
        d5.a_2 input = decoder.l(desc);
        String version = null;
        int reading = 1;
        int seen = 0;
        // updated starts false, which matches the value an absent element ends up with.
        boolean updated = false;
        while (reading != 0) {
            // -1 ends the loop; index 0 sets bit 1, index 1 sets bit 2, and any other index throws
            // UnknownFieldException.
            int index = input.v(desc);
            if (index != -1) {
                if (index != 0) {
                    if (index != 1) {
                        throw new UnknownFieldException(index);
                    }
                    updated = input.q(desc, 1);
                    seen |= 2;
                    continue;
                }
                version = input.D(desc, 0);
                seen |= 1;
                continue;
            }
            reading = 0;
        }
        input.C(desc);
        // With only updated read, seen = 2 and the result has version "".
        return new PostureConfigRef(seen, version, updated);
    }
}
