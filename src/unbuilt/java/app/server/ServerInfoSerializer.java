/*
 * Converts ServerInfo to and from a structured format with kotlinx.serialization, using a fixed
 * list of twelve named elements. The descriptor built in the static block gives each element its
 * index. d reads elements by index into locals, records a bit per element, then hands the bits to
 * ServerInfo's checking constructor. b writes the five required elements and each optional one
 * that differs from its default.
 */
package app.server;

import e5.b1_2;
import e5.e0_2;
import e5.k0_2;
import e5.r0_2;
import e5.z_2;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;

public final class ServerInfoSerializer implements z_2 {
    public static final ServerInfoSerializer INSTANCE;
    public static final r0_2 descriptor;

    static {
        ServerInfoSerializer serverInfoSerializer = new ServerInfoSerializer();
        INSTANCE = serverInfoSerializer;
        // Element indexes follow these calls, from 0 for id through 11 for salt, and they must
        // line up with the switch in d, the array from a and the indexes used in b.
        r0_2 serialDescriptor = new r0_2("com.pelvafen.client.connection.models.ServerInfo", serverInfoSerializer, 12);
        serialDescriptor.l("id", false);
        serialDescriptor.l("name", false);
        serialDescriptor.l("name_en", false);
        serialDescriptor.l("server_name", false);
        serialDescriptor.l("server_port", false);
        // The flag is false for the five elements ServerInfo requires through mask 31 and true for
        // the seven it can default.
        serialDescriptor.l("isauto", true);
        serialDescriptor.l("ping", true);
        serialDescriptor.l("pingUs", true);
        serialDescriptor.l("status", true);
        serialDescriptor.l("last_check", true);
        serialDescriptor.l("ip", true);
        serialDescriptor.l("salt", true);
        descriptor = serialDescriptor;
    }

    @Override
    public final a5.a_2[] a() {
        a5.a_2[] fieldSerializers = ServerInfo.fieldSerializers;
        b1_2 stringSerializer = b1_2.a;
        // Serializers are listed in element order: strings for 0 to 3 and 11, e0_2.a for the int
        // elements 4, 6 and 7, the shared status serializer at 8, and a wrapped string serializer
        // at 10 for the nullable ip.
        return new a5.a_2[]{
                stringSerializer, stringSerializer, stringSerializer, stringSerializer, e0_2.a, e5.f_2.a, e0_2.a, e0_2.a,
                fieldSerializers[8], k0_2.a, a.a_2.I0(stringSerializer), stringSerializer
        };
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        r0_2 descriptor2 = descriptor;
        d5.a_2 input = decoder.l(descriptor2);
        a5.a_2[] fieldSerializers = ServerInfo.fieldSerializers;
        ServerStatus status = null;
        String serverId = null;
        String name = null;
        String nameEn = null;
        String serverName = null;
        String salt = null;
        long lastCheck = 0L;
        int seen = 0;
        int serverPort = 0;
        boolean isAuto = false;
        int ping = 0;
        int pingUs = 0;
        boolean reading = true;
        String ip = null;
        // Reads element indexes until -1; the order of elements in the input does not matter,
        // because each index routes to its own case.
        while (reading) {
            int index = input.v(descriptor2);
            switch (index) {
                case -1:
                    reading = false;
                    break;
                case 0:
                    serverId = input.D(descriptor2, 0);
                    // Each case sets bit 1 shifted left by its index. Example: input with only id,
                    // name, name_en, server_name and server_port ends with seen 31, which passes
                    // the required check and defaults the rest.
                    seen |= 1;
                    break;
                case 1:
                    name = input.D(descriptor2, 1);
                    seen |= 2;
                    break;
                case 2:
                    nameEn = input.D(descriptor2, 2);
                    seen |= 4;
                    break;
                case 3:
                    serverName = input.D(descriptor2, 3);
                    seen |= 8;
                    break;
                case 4:
                    serverPort = input.w(descriptor2, 4);
                    seen |= 16;
                    break;
                case 5:
                    isAuto = input.q(descriptor2, 5);
                    seen |= 32;
                    break;
                case 6:
                    ping = input.w(descriptor2, 6);
                    seen |= 64;
                    break;
                case 7:
                    pingUs = input.w(descriptor2, 7);
                    seen |= 128;
                    break;
                case 8:
                    // The previous status, null on first sight, is passed along with the
                    // serializer; a repeated element overwrites the earlier local.
                    status = (ServerStatus) input.x(descriptor2, 8, fieldSerializers[8], status);
                    seen |= 256;
                    break;
                case 9:
                    lastCheck = input.f(descriptor2, 9);
                    seen |= 512;
                    break;
                case 10:
                    ip = (String) input.b(descriptor2, 10, b1_2.a, ip);
                    seen |= 1024;
                    break;
                case 11:
                    salt = input.D(descriptor2, 11);
                    seen |= 2048;
                    break;
                default:
                    // Any index outside 0 to 11 aborts decoding.
                    throw new UnknownFieldException(index);
            }
        }
        // input.C runs before construction, so the required-field check happens only after every
        // element has been read.
        input.C(descriptor2);
        return new ServerInfo(seen, serverId, name, nameEn, serverName, serverPort, isAuto, ping, pingUs, status, lastCheck, ip, salt);
    }

    @Override
    public final void b(g5.w_2 encoder, Object value) {
        ServerInfo serverInfo = (ServerInfo) value;
        Intrinsics.checkNotNullParameter(serverInfo, "value");
        r0_2 descriptor2 = descriptor;
        g5.w_2 output = encoder.a(descriptor2);
        // The four strings and the port are always written.
        output.u(descriptor2, 0, serverInfo.serverId);
        output.u(descriptor2, 1, serverInfo.name);
        output.u(descriptor2, 2, serverInfo.nameEn);
        output.u(descriptor2, 3, serverInfo.serverName);
        output.l(4, serverInfo.serverPort, descriptor2);
        // Each optional element is written when output.w(descriptor) holds or when its value
        // differs from ServerInfo's default, so false, 0, Unknown, a null ip and an empty salt are
        // omitted unless that check holds. lastCheck is skipped only when it equals the clock
        // reading at write time.
        if (output.w(descriptor2) || serverInfo.isAuto) {
            output.c(descriptor2, 5, serverInfo.isAuto);
        }
        if (output.w(descriptor2) || serverInfo.ping != 0) {
            output.l(6, serverInfo.ping, descriptor2);
        }
        if (output.w(descriptor2) || serverInfo.pingUs != 0) {
            output.l(7, serverInfo.pingUs, descriptor2);
        }
        if (output.w(descriptor2) || serverInfo.status != ServerStatus.Unknown) {
            output.q(descriptor2, 8, ServerInfo.fieldSerializers[8], serverInfo.status);
        }
        if (output.w(descriptor2) || serverInfo.lastCheck != System.currentTimeMillis()) {
            output.n(descriptor2, 9, serverInfo.lastCheck);
        }
        if (output.w(descriptor2) || serverInfo.ip != null) {
            output.p(descriptor2, 10, b1_2.a, serverInfo.ip);
        }
        if (output.w(descriptor2) || !Intrinsics.areEqual(serverInfo.salt, "")) {
            output.u(descriptor2, 11, serverInfo.salt);
        }
        output.v(descriptor2);
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }
}
