/*
 * Writes and reads PostureAck as two fields: a status string at index 0 and a user_notice at index
 * 1. Encoding drops an empty status and a null notice unless w(desc) is true. Decoding reads the
 * fields in any order and hands a presence mask with them to the PostureAck constructor.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class PostureAckSerializer implements e5.z_2 {
    public static final PostureAckSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        PostureAckSerializer postureAckSerializer = new PostureAckSerializer();
        INSTANCE = postureAckSerializer;
        e5.r0_2 genDesc = new e5.r0_2("com.pelvafen.client.keepalive.PostureAck", postureAckSerializer, 2);
        genDesc.l("status", true);
        genDesc.l("user_notice", true);
        descriptor = genDesc;
    }

    @Override
    public final a5.a_2[] a() {
        // The notice serializer is wrapped by a.a_2.I0, while status uses e5.b1_2.a.
        return new a5.a_2[]{e5.b1_2.a, a.a_2.I0(UserNoticeSerializer.INSTANCE)};
    }

    @Override
    public final void b(g5.w_2 encoder, Object value) {
        PostureAck postureAck = (PostureAck) value;
        Intrinsics.checkNotNullParameter(postureAck, "value");
        e5.r0_2 desc = descriptor;
        g5.w_2 beginStructure = encoder.a(desc);
        // For example, with w false, status "" writes nothing for index 0, while status "ok" is
        // written.
        if (beginStructure.w(desc) || !Intrinsics.areEqual(postureAck.status, "")) {
            beginStructure.u(desc, 0, postureAck.status);
        }
        if (beginStructure.w(desc) || postureAck.userNotice != null) {
            beginStructure.p(desc, 1, UserNoticeSerializer.INSTANCE, postureAck.userNotice);
        }
        beginStructure.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = descriptor;
        d5.a_2 beginStructure = decoder.l(desc);
        String status = null;
        UserNotice userNotice = null;
        int reading = 1;
        int seen = 0;
        while (reading != 0) {
            int decodeElementIndex = beginStructure.v(desc);
            // -1 ends the loop, 0 reads status, 1 reads the notice, and any other index throws
            // UnknownFieldException.
            if (decodeElementIndex == -1) {
                reading = 0;
            } else if (decodeElementIndex == 0) {
                status = beginStructure.D(desc, 0);
                seen |= 1;
            } else if (decodeElementIndex != 1) {
                throw new UnknownFieldException(decodeElementIndex);
            } else {
                userNotice = (UserNotice) beginStructure.b(desc, 1, UserNoticeSerializer.INSTANCE, userNotice);
                seen |= 2;
            }
        }
        beginStructure.C(desc);
        // The mask uses bit 1 for status and bit 2 for the notice. An input carrying just the
        // notice therefore gives seen = 2.
        return new PostureAck(seen, status, userNotice);
    }
}
