/*
 * Converts UserNotice values to and from five elements: a reason-code list at index 0, then title,
 * message and their _en counterparts at indexes 1 to 4. The static block names the elements in
 * that index order. The methods a, d and b must keep using the same indexes.
 */
package app.keepalive2;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class UserNoticeSerializer implements e5.z_2 {
    public static final UserNoticeSerializer INSTANCE = new UserNoticeSerializer();
    public static final e5.r0_2 descriptor;

    static {
        e5.r0_2 desc = new e5.r0_2("com.pelvafen.client.keepalive.UserNotice", INSTANCE, 5);
        desc.l("reason_codes", true);
        desc.l("title", true);
        desc.l("message", true);
        desc.l("title_en", true);
        desc.l("message_en", true);
        descriptor = desc;
    }

    /**
     * Element 0 reuses the serializer that UserNotice keeps first in $childSerializers. The four
     * text elements share e5.b1_2.a.
     */
    @Override
    public final a5.a_2[] a() {
        a5.a_2[] childSerializers = UserNotice.$childSerializers;
        return new a5.a_2[]{childSerializers[0], e5.b1_2.a, e5.b1_2.a, e5.b1_2.a, e5.b1_2.a};
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    /**
     * Loops over incoming indexes until -1, setting one bit in seen for each element read: 1, 2,
     * 4, 8 and 16 for indexes 0 to 4. A notice carrying only title and message yields seen 6, and
     * the other three values reach the constructor as null. An index above 4 throws
     * UnknownFieldException.
     */
    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = descriptor;
        d5.a_2 input = decoder.l(desc);
        a5.a_2[] childSerializers = UserNotice.$childSerializers;
        boolean running = true;
        int seen = 0;
        List list = null;
        String title = null;
        String message = null;
        String titleEn = null;
        String messageEn = null;
        while (running) {
            int index = input.v(desc);
            if (index == -1) {
                running = false;
            } else if (index == 0) {
                list = (List) input.x(desc, 0, childSerializers[0], list);
                seen |= 1;
            } else if (index == 1) {
                title = input.D(desc, 1);
                seen |= 2;
            } else if (index == 2) {
                message = input.D(desc, 2);
                seen |= 4;
            } else if (index == 3) {
                titleEn = input.D(desc, 3);
                seen |= 8;
            } else {
                if (index != 4) {
                    throw new UnknownFieldException(index);
                }
                messageEn = input.D(desc, 4);
                seen |= 16;
            }
        }
        input.C(desc);
        return new UserNotice(seen, list, title, message, titleEn, messageEn);
    }

    @Override
    public final void b(g5.w_2 encoder, Object obj) {
        UserNotice userNotice = (UserNotice) obj;
        Intrinsics.checkNotNullParameter(userNotice, "value");
        e5.r0_2 desc = descriptor;
        // reasonCodes is compared with areEqual, so any empty list counts as equal to EmptyList
        // and is skipped, while a null list is still written.
        g5.w_2 output = encoder.a(desc);
        // Fields still holding their default value are skipped unless defaults are encoded.
        if (output.w(desc) || !Intrinsics.areEqual(userNotice.reasonCodes, EmptyList.INSTANCE)) {
            output.q(desc, 0, UserNotice.$childSerializers[0], userNotice.reasonCodes);
        }
        if (output.w(desc) || !Intrinsics.areEqual(userNotice.title, "")) {
            output.u(desc, 1, userNotice.title);
        }
        if (output.w(desc) || !Intrinsics.areEqual(userNotice.message, "")) {
            output.u(desc, 2, userNotice.message);
        }
        if (output.w(desc) || !Intrinsics.areEqual(userNotice.titleEn, "")) {
            output.u(desc, 3, userNotice.titleEn);
        }
        if (output.w(desc) || !Intrinsics.areEqual(userNotice.messageEn, "")) {
            output.u(desc, 4, userNotice.messageEn);
        }
        // When defaults are not forced, a notice whose only changed field is message writes
        // element 2 alone before this close.
        output.v(desc);
    }
}
