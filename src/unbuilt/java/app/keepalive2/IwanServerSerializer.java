package app.keepalive2;

import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for IwanServer; server_id and latency_ms are required, latency_us is optional.
 */
public final class IwanServerSerializer implements e5.z_2 {
    public static final IwanServerSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        final IwanServerSerializer iwanServerSerializer = new IwanServerSerializer();
        INSTANCE = iwanServerSerializer;
        final e5.r0_2 ps = new e5.r0_2("com.pelvafen.client.keepalive.IwanServer", iwanServerSerializer, 3);
        ps.l("server_id", false);
        ps.l("latency_ms", false);
        // Optional field: if it is absent, the constructor sets it to 0.
        ps.l("latency_us", true);
        descriptor = ps;
    }

    @Override
    public final a5.a_2[] a() {
        return new a5.a_2[] { e5.e0_2.a, e5.e0_2.a, e5.e0_2.a };
    }

    @Override
    public final void b(final g5.w_2 valueWriter2, final Object o) {
        final IwanServer iwanServer = (IwanServer) o;
        h4.h_2.e(iwanServer, "value");
        final e5.r0_2 desc = IwanServerSerializer.descriptor;
        final g5.w_2 beginStructure = valueWriter2.a(desc);
        beginStructure.l(0, iwanServer.serverId, desc);
        beginStructure.l(1, iwanServer.latencyMs, desc);
        // latencyUs is omitted when it is 0 unless the format encodes defaults.
        if (beginStructure.w(desc) || iwanServer.latencyUs != 0) {
            beginStructure.l(2, iwanServer.latencyUs, desc);
        }
        beginStructure.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return IwanServerSerializer.descriptor;
    }

    @Override
    public final Object d(final d5.b_2 valueHolder2) {
        final e5.r0_2 desc = IwanServerSerializer.descriptor;
        final d5.a_2 beginStructure = valueHolder2.l(desc);
        // Bits 0x1, 0x2 and 0x4 mark the three fields; 0x1 and 0x2 are required.
        int n = 0;
        int latencyUs = 0;
        int latencyMs = 0;
        int serverId = 0;
        boolean reading = true;
        while (reading) {
            final int index = beginStructure.v(desc);
            if (index == -1) {
                reading = false;
            }
            else if (index != 0) {
                if (index != 1) {
                    if (index != 2) {
                        // Unknown indices abort decoding.
                        throw new UnknownFieldException(index);
                    }
                    latencyUs = beginStructure.w(desc, 2);
                    n |= 0x4;
                }
                else {
                    latencyMs = beginStructure.w(desc, 1);
                    n |= 0x2;
                }
            }
            else {
                serverId = beginStructure.w(desc, 0);
                n |= 0x1;
            }
        }
        beginStructure.C(desc);
        // Throws there if server_id or latency_ms was missing.
        return new IwanServer(n, serverId, latencyMs, latencyUs);
    }
}
