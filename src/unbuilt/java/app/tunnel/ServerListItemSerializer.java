/*
 * Maps ServerListItem to and from seven indexed elements: 0 id, 1 isauto, 2 name, 3 name_en, 4
 * serverName, 5 serverPort and 6 salt. The static block sets up one shared instance and descriptor
 * in that order. The element serializer array, the writer and the reader all use the same indexes,
 * so a change to the order in one must be made in all of them. Decoding collects a bitmask of the
 * indexes it has seen and leaves the required-field check to the ServerListItem constructor.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class ServerListItemSerializer implements e5.z_2 {
    public static final ServerListItemSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        final ServerListItemSerializer instance = new ServerListItemSerializer();
        INSTANCE = instance;
        // The descriptor is built with a count of 7, matching the seven names that follow. Only
        // salt is passed with true, and it is the one field the constructor lets be absent.
        final e5.r0_2 serialDescriptor = new e5.r0_2("com.pelvafen.client.connection.ServerListItem", instance, 7);
        serialDescriptor.l("id", false);
        serialDescriptor.l("isauto", false);
        serialDescriptor.l("name", false);
        serialDescriptor.l("name_en", false);
        serialDescriptor.l("serverName", false);
        serialDescriptor.l("serverPort", false);
        serialDescriptor.l("salt", true);
        descriptor = serialDescriptor;
    }

    @Override
    public final a5.a_2[] a() {
        // Entry i serves element i: int, boolean, three strings, int, string.
        final a5.a_2[] array = new a5.a_2[7];
        final e5.e0_2 intSerializer = e5.e0_2.a;
        array[0] = intSerializer;
        array[1] = e5.f_2.a;
        final e5.b1_2 stringSerializer = e5.b1_2.a;
        array[2] = stringSerializer;
        array[3] = stringSerializer;
        array[4] = stringSerializer;
        array[5] = intSerializer;
        array[6] = stringSerializer;
        return array;
    }

    @Override
    public final c5.e_2 c() {
        return ServerListItemSerializer.descriptor;
    }

    @Override
    public final void b(final g5.w_2 encoder, final Object o) {
        final ServerListItem obj = (ServerListItem)o;
        Intrinsics.checkNotNullParameter(obj, "value");
        final e5.r0_2 descriptor = ServerListItemSerializer.descriptor;
        final g5.w_2 output = encoder.a(descriptor);
        output.l(0, obj.id, descriptor);
        output.c(descriptor, 1, obj.isAuto);
        output.u(descriptor, 2, obj.name);
        output.u(descriptor, 3, obj.nameEn);
        output.u(descriptor, 4, obj.serverName);
        output.l(5, obj.serverPort, descriptor);
        // salt is optional and only written when it differs from the default
        if (output.w(descriptor) || !Intrinsics.areEqual(obj.salt, "")) {
            output.u(descriptor, 6, obj.salt);
        }
        output.v(descriptor);
    }

    @Override
    public final Object d(final d5.b_2 decoder) {
        final e5.r0_2 descriptor = ServerListItemSerializer.descriptor;
        final d5.a_2 input = decoder.l(descriptor);
        // Each decoded index i sets bit 1 << i in seen, e.g. reading every field except salt gives
        // 0x3F = 63. An index of -1 ends the loop, and any index other than -1 to 6 throws
        // UnknownFieldException.
        int seen = 0;
        int id = 0;
        boolean isAuto = false;
        int serverPort = 0;
        String name = null;
        String nameEn = null;
        String serverName = null;
        String salt = null;
        int decoding = 1;
        while (decoding != 0) {
            final int index = input.v(descriptor);
            switch (index) {
                case -1:
                    decoding = 0;
                    continue;
                case 0:
                    id = input.w(descriptor, 0);
                    seen |= 1;
                    continue;
                case 1:
                    isAuto = input.q(descriptor, 1);
                    seen |= 2;
                    continue;
                case 2:
                    name = input.D(descriptor, 2);
                    seen |= 4;
                    continue;
                case 3:
                    nameEn = input.D(descriptor, 3);
                    seen |= 8;
                    continue;
                case 4:
                    serverName = input.D(descriptor, 4);
                    seen |= 0x10;
                    continue;
                case 5:
                    serverPort = input.w(descriptor, 5);
                    seen |= 0x20;
                    continue;
                case 6:
                    salt = input.D(descriptor, 6);
                    seen |= 0x40;
                    continue;
                default:
                    throw new UnknownFieldException(index);
            }
        }
        input.C(descriptor);
        return new ServerListItem(seen, id, isAuto, name, nameEn, serverName, serverPort, salt);
    }
}
