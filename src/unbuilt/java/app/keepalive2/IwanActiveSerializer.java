package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

/**
 * Reads and writes IwanActive, whose single server_id field is required.
 */
public final class IwanActiveSerializer implements e5.z_2 {
    public static final IwanActiveSerializer INSTANCE = new IwanActiveSerializer();
    public static final e5.r0_2 descriptor;

    static {
        e5.r0_2 desc = new e5.r0_2("com.pelvafen.client.keepalive.IwanActive", INSTANCE, 1);
        // Marked not optional: decoding input without server_id fails in the constructor.
        desc.l("server_id", false);
        descriptor = desc;
    }

    @Override
    public final a5.a_2[] a() {
        return new a5.a_2[]{e5.e0_2.a};
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = descriptor;
        d5.a_2 input = decoder.l(desc);
        boolean running = true;
        int seen = 0;
        int serverId = 0;
        while (running) {
            int index = input.v(desc);
            if (index == -1) {
                running = false;
            } else {
                // Only index 0 exists; anything else is rejected as unknown.
                if (index != 0) {
                    throw new UnknownFieldException(index);
                }
                serverId = input.w(desc, 0);
                // Bit 0 marks server_id as read; if it stays 0 the object cannot be built.
                seen = 1;
            }
        }
        input.C(desc);
        return new IwanActive(seen, serverId);
    }

    @Override
    public final void b(g5.w_2 encoder, Object obj) {
        IwanActive iwanActive = (IwanActive) obj;
        Intrinsics.checkNotNullParameter(iwanActive, "value");
        e5.r0_2 desc = descriptor;
        g5.w_2 output = encoder.a(desc);
        // server_id is always written because it has no default to omit.
        output.l(0, iwanActive.serverId, desc);
        output.v(desc);
    }
}
