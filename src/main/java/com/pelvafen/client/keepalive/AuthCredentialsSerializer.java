/*
 * Maps AuthCredentials to a five-element structure whose snake_case names (access_token,
 * refresh_token, app_id, app_secret, device_id) are all optional. serialize writes each string
 * unless it is empty and the format declines defaults. deserialize collects whichever keys the
 * decoder reports and sets one mask bit per element index. It then passes the values and the mask
 * to the AuthCredentials mask constructor, which turns unset fields into "". Element indices 0 to
 * 4 line up with mask bits 1 to 16 and with the constructor's parameter order.
 */
package com.pelvafen.client.keepalive;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class AuthCredentialsSerializer implements GeneratedSerializer<AuthCredentials> {
    public static final AuthCredentialsSerializer INSTANCE = new AuthCredentialsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // The true flag marks each element optional, so the structure can end without every key
        // present.
        PluginGeneratedSerialDescriptor classDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.AuthCredentials", INSTANCE, 5);
        classDescriptor.addElement("access_token", true);
        classDescriptor.addElement("refresh_token", true);
        classDescriptor.addElement("app_id", true);
        classDescriptor.addElement("app_secret", true);
        classDescriptor.addElement("device_id", true);
        descriptor = classDescriptor;
    }

    @Override
    public final KSerializer<?>[] childSerializers() {
        // One String serializer serves all five elements, in index order.
        KSerializer<String> stringSerializer = BuiltinSerializersKt.serializer(kotlin.jvm.internal.StringCompanionObject.INSTANCE);
        return new KSerializer<?>[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer, stringSerializer};
    }

    @Override
    public final void serialize(Encoder encoder, AuthCredentials value) {
        Intrinsics.checkNotNullParameter(value, "value");
        PluginGeneratedSerialDescriptor descriptor = AuthCredentialsSerializer.descriptor;
        CompositeEncoder output = encoder.beginStructure(descriptor);

        // Empty defaults are skipped unless the format asks for defaults to be encoded
        if (output.shouldEncodeElementDefault(descriptor, 0) || !Intrinsics.areEqual(value.accessToken, "")) output.encodeStringElement(descriptor, 0, value.accessToken);
        // Example: an empty refreshToken under a format that does not encode defaults leaves
        // refresh_token out of the output. Decoding that output fills it back in with "".
        if (output.shouldEncodeElementDefault(descriptor, 1) || !Intrinsics.areEqual(value.refreshToken, "")) output.encodeStringElement(descriptor, 1, value.refreshToken);
        if (output.shouldEncodeElementDefault(descriptor, 2) || !Intrinsics.areEqual(value.appId, "")) output.encodeStringElement(descriptor, 2, value.appId);
        if (output.shouldEncodeElementDefault(descriptor, 3) || !Intrinsics.areEqual(value.appSecret, "")) output.encodeStringElement(descriptor, 3, value.appSecret);
        if (output.shouldEncodeElementDefault(descriptor, 4) || !Intrinsics.areEqual(value.deviceId, "")) output.encodeStringElement(descriptor, 4, value.deviceId);
        // Closes the structure only after the last element write.
        output.endStructure(descriptor);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final AuthCredentials deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor descriptor = AuthCredentialsSerializer.descriptor;
        CompositeDecoder input = decoder.beginStructure(descriptor);
        // One bit per field that was present in the input
        int seenFields = 0;

        // Placeholders only. Any field whose bit stays clear is replaced by "" in the constructor,
        // and any field whose bit is set holds a decoded string, so these nulls never reach the
        // object.
        String accessToken = null;
        String refreshToken = null;
        String appId = null;
        String appSecret = null;
        String deviceId = null;

        boolean running = true;
        while (running) {
            // Example: input holding only app_id and device_id reports indices 2 and 4, giving
            // seenFields 4 | 16 = 20. accessToken, refreshToken and appSecret then default to "".
            int index = input.decodeElementIndex(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    accessToken = input.decodeStringElement(descriptor, 0);
                    seenFields |= 1;
                    break;
                case 1:
                    refreshToken = input.decodeStringElement(descriptor, 1);
                    seenFields |= 2;
                    break;
                case 2:
                    appId = input.decodeStringElement(descriptor, 2);
                    seenFields |= 4;
                    break;
                case 3:
                    appSecret = input.decodeStringElement(descriptor, 3);
                    seenFields |= 8;
                    break;
                case 4:
                    deviceId = input.decodeStringElement(descriptor, 4);
                    seenFields |= 16;
                    break;
                default:
                    // Indices outside 0 to 4 cannot map to a field, so decoding stops here.
                    throw new UnknownFieldException(index);
            }
        }

        // The decoder closes the structure before the object is built from the collected values
        // and the mask.
        input.endStructure(descriptor);
        return new AuthCredentials(seenFields, accessToken, refreshToken, appId, appSecret, deviceId);
    }
}
