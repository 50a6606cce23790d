package app.keepalive2;

import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for AuthCredentials: all five fields are optional strings, so a partial or empty
 * object decodes to "" defaults.
 */
public final class AuthCredentialsSerializer implements e5.z_2 {
    public static final AuthCredentialsSerializer INSTANCE = new AuthCredentialsSerializer();
    public static final e5.r0_2 descriptor;

    static {
        // Field order here fixes the indices 0 to 4 used by the encoder, the decoder and the
        // seenFields bits; reordering breaks all three together.
        e5.r0_2 classDescriptor = new e5.r0_2("com.pelvafen.client.keepalive.AuthCredentials", INSTANCE, 5);
        classDescriptor.l("access_token", true);
        classDescriptor.l("refresh_token", true);
        classDescriptor.l("app_id", true);
        classDescriptor.l("app_secret", true);
        classDescriptor.l("device_id", true);
        descriptor = classDescriptor;
    }

    @Override
    public final a5.a_2[] a() {
        // Every field uses the same string serializer, listed in descriptor index order.
        e5.b1_2 stringSerializer = e5.b1_2.a;
        return new a5.a_2[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer, stringSerializer};
    }

    @Override
    public final void b(g5.w_2 encoder, Object value) {
        AuthCredentials obj = (AuthCredentials) value;
        h4.h_2.e(obj, "value");
        e5.r0_2 descriptor = AuthCredentialsSerializer.descriptor;
        g5.w_2 output = encoder.a(descriptor);

        // Empty defaults are skipped unless the format asks for defaults to be encoded
        if (output.w(descriptor) || !h4.h_2.a(obj.accessToken, "")) output.u(descriptor, 0, obj.accessToken);
        if (output.w(descriptor) || !h4.h_2.a(obj.refreshToken, "")) output.u(descriptor, 1, obj.refreshToken);
        if (output.w(descriptor) || !h4.h_2.a(obj.appId, "")) output.u(descriptor, 2, obj.appId);
        if (output.w(descriptor) || !h4.h_2.a(obj.appSecret, "")) output.u(descriptor, 3, obj.appSecret);
        if (output.w(descriptor) || !h4.h_2.a(obj.deviceId, "")) output.u(descriptor, 4, obj.deviceId);
        output.v(descriptor);
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 descriptor = AuthCredentialsSerializer.descriptor;
        // Reads fields in whatever order the input gives them until the decoder reports -1.
        d5.a_2 input = decoder.l(descriptor);
        // One bit per field that was present in the input
        int seenFields = 0;

        String accessToken = null;
        String refreshToken = null;
        String appId = null;
        String appSecret = null;
        String deviceId = null;

        boolean running = true;
        while (running) {
            int index = input.v(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    accessToken = input.D(descriptor, 0);
                    // Bit n marks field index n; for example, access_token plus device_id gives 1
                    // | 16 = 17.
                    seenFields |= 1;
                    break;
                case 1:
                    refreshToken = input.D(descriptor, 1);
                    seenFields |= 2;
                    break;
                case 2:
                    appId = input.D(descriptor, 2);
                    seenFields |= 4;
                    break;
                case 3:
                    appSecret = input.D(descriptor, 3);
                    seenFields |= 8;
                    break;
                case 4:
                    deviceId = input.D(descriptor, 4);
                    seenFields |= 16;
                    break;
                default:
                    // Any index outside 0 to 4 aborts decoding instead of being silently ignored.
                    throw new UnknownFieldException(index);
            }
        }

        // Must end the structure before building the object so the decoder finishes consuming it.
        input.C(descriptor);
        return new AuthCredentials(seenFields, accessToken, refreshToken, appId, appSecret, deviceId);
    }
}
