/*
 * Writes and reads KeepaliveConfigFile as a six-field structure: four strings (domain, type,
 * oem_name, device_id), then a KeepaliveEndpoint and an AuthCredentials. The static block builds
 * the descriptor and singleton once, and lists the names in the index order 0 to 5 that b and d
 * use. Writing skips fields equal to their defaults unless w(desc) returns true. Reading collects
 * whatever fields appear and passes a presence mask with them to the KeepaliveConfigFile
 * constructor.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class KeepaliveConfigFileSerializer implements e5.z_2 {
    public static final KeepaliveConfigFileSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        KeepaliveConfigFileSerializer configFileSerializer = new KeepaliveConfigFileSerializer();
        INSTANCE = configFileSerializer;
        e5.r0_2 genDesc = new e5.r0_2( "com.pelvafen.client.keepalive.KeepaliveConfigFile", configFileSerializer, 6);
        genDesc.l("domain", true);
        genDesc.l("type", true);
        genDesc.l("oem_name", true);
        genDesc.l("device_id", true);
        genDesc.l("keepalive", true);
        genDesc.l("credentials", true);
        descriptor = genDesc;
    }

    @Override
    public final a5.a_2[] a() {
        e5.b1_2 stringSerializer = e5.b1_2.a;
        // Slots follow field order, and the same e5.b1_2.a value serves all four string fields.
        return new a5.a_2[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer, KeepaliveEndpointSerializer.INSTANCE, AuthCredentialsSerializer.INSTANCE};
    }

    @Override
    public final void b(g5.w_2 encoder, Object value) {
        g5.w_2 beginStructure;
        KeepaliveConfigFile keepaliveConfigFile = (KeepaliveConfigFile) value;
        Intrinsics.checkNotNullParameter(keepaliveConfigFile, "value");
        e5.r0_2 desc = descriptor;
        beginStructure = encoder.a(desc);
        // A field is written when w(desc) returns true or when its value differs from the default.
        // For example, with w false and domain equal to "", the domain element is left out
        // entirely.
        if (beginStructure.w( desc) || !Intrinsics.areEqual((Object)keepaliveConfigFile.domain, "")) {
            beginStructure.u( desc, 0, keepaliveConfigFile.domain);
        }
        if (beginStructure.w( desc) || !Intrinsics.areEqual((Object)keepaliveConfigFile.type, "")) {
            beginStructure.u( desc, 1, keepaliveConfigFile.type);
        }
        if (beginStructure.w( desc) || !Intrinsics.areEqual((Object)keepaliveConfigFile.oemName, (Object) "")) {
            beginStructure.u(desc, 2, keepaliveConfigFile.oemName);
        }
        if (beginStructure.w( desc) || !Intrinsics.areEqual((Object)keepaliveConfigFile.deviceId, (Object) "")) {
            beginStructure.u( desc, 3, keepaliveConfigFile.deviceId);
        }
        // The defaults for the two object fields are fresh no-argument instances, built anew on
        // each call and compared with equals.
        if (beginStructure.w( desc) || !Intrinsics.areEqual((Object)keepaliveConfigFile.keepalive, new KeepaliveEndpoint())) {
            beginStructure.q( desc, 4, KeepaliveEndpointSerializer.INSTANCE, keepaliveConfigFile.keepalive);
        }
        if (beginStructure.w( desc) || !Intrinsics.areEqual((Object)keepaliveConfigFile.credentials, new AuthCredentials())) {
            beginStructure.q( desc, 5, AuthCredentialsSerializer.INSTANCE, keepaliveConfigFile.credentials);
        }
        beginStructure.v( desc);
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        d5.a_2 beginStructure;
        e5.r0_2 desc = descriptor;
        beginStructure = decoder.l(desc);
        int seen = 0;
        String domain = null;
        String type = null;
        String oemName = null;
        String deviceId = null;
        KeepaliveEndpoint keepaliveEndpoint = null;
        AuthCredentials authCredentials = null;
        int reading = 1;
        while (reading != 0) {
            // The returned index decides which field to fill. -1 ends the loop, and any index
            // outside 0 to 5 throws UnknownFieldException.
            int decodeElementIndex = beginStructure.v( desc);
            switch (decodeElementIndex) {
                case -1:
                    reading = 0;
                    break;
                case 0:
                    domain = beginStructure.D( desc, 0);
                    // Bits 1, 2, 4, 8, 16 and 32 mark fields 0 to 5. Reading only domain and
                    // keepalive gives 1 | 16 = 17.
                    seen |= 1;
                    break;
                case 1:
                    type = beginStructure.D( desc, 1);
                    seen |= 2;
                    break;
                case 2:
                    oemName = beginStructure.D( desc, 2);
                    seen |= 4;
                    break;
                case 3:
                    deviceId = beginStructure.D( desc, 3);
                    seen |= 8;
                    break;
                case 4:
                    // Passes the value read so far, null at first, as the last argument.
                    keepaliveEndpoint = (KeepaliveEndpoint) beginStructure.x(desc,4, KeepaliveEndpointSerializer.INSTANCE, keepaliveEndpoint);
                    seen |= 16;
                    break;
                case 5:
                    authCredentials = (AuthCredentials) beginStructure.x(desc,5, AuthCredentialsSerializer.INSTANCE, authCredentials);
                    seen |= 32;
                    break;
                default:
                    throw new UnknownFieldException(decodeElementIndex);
            }
        }
        beginStructure.C( desc);
        // Fields never read are passed as null alongside the mask; for example, the mask is 17
        // when only domain and keepalive arrived.
        return new KeepaliveConfigFile(seen, domain, type, oemName, deviceId, keepaliveEndpoint, authCredentials);
    }
}
