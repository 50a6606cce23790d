/*
 * Writes and reads KeepaliveRequest as an eight-field structure: six strings (domain, type,
 * oem_name, device_id, server_id, serverlist_version), then pathMetrics and pathMetricsTs. The
 * static block builds the descriptor and singleton once and names the fields in index order 0 to
 * 7. Encoding leaves out empty strings and null metrics unless w(desc) is true. Decoding gathers
 * fields in any order, tracks them in a bit mask and passes the mask with the values to the
 * KeepaliveRequest constructor.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class KeepaliveRequestSerializer implements e5.z_2 {
    public static final KeepaliveRequestSerializer INSTANCE;
    public static final e5.r0_2 descriptor;

    static {
        KeepaliveRequestSerializer keepaliveRequestSerializer = new KeepaliveRequestSerializer();
        INSTANCE = keepaliveRequestSerializer;
        e5.r0_2 genDesc = new e5.r0_2("com.pelvafen.client.keepalive.KeepaliveRequest", keepaliveRequestSerializer, 8);
        genDesc.l("domain", true);
        genDesc.l("type", true);
        genDesc.l("oem_name", true);
        genDesc.l("device_id", true);
        genDesc.l("server_id", true);
        genDesc.l("serverlist_version", true);
        genDesc.l("path_metrics", true);
        genDesc.l("path_metrics_ts", true);
        descriptor = genDesc;
    }

    @Override
    public final a5.a_2[] a() {
        // Each of the two metric serializers is wrapped by a.a_2.I0. The six string slots share
        // e5.b1_2.a.
        a5.a_2 nullableSerializer = a.a_2.I0(PathMetricsSerializer.INSTANCE);
        a5.a_2 nullableSerializer2 = a.a_2.I0(PathMetricsTsSerializer.INSTANCE);
        e5.b1_2 stringSerializer = e5.b1_2.a;
        return new a5.a_2[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer, stringSerializer, stringSerializer, nullableSerializer, nullableSerializer2};
    }

    @Override
    public final void b(g5.w_2 encoder, Object value) {
        KeepaliveRequest keepaliveRequest = (KeepaliveRequest) value;
        Intrinsics.checkNotNullParameter(keepaliveRequest, "value");
        e5.r0_2 desc = descriptor;
        g5.w_2 beginStructure = encoder.a(desc);
        if (beginStructure.w(desc) || !Intrinsics.areEqual(keepaliveRequest.domain, "")) {
            beginStructure.u(desc, 0, keepaliveRequest.domain);
        }
        if (beginStructure.w(desc) || !Intrinsics.areEqual(keepaliveRequest.type, "")) {
            beginStructure.u(desc, 1, keepaliveRequest.type);
        }
        if (beginStructure.w(desc) || !Intrinsics.areEqual(keepaliveRequest.oemName, "")) {
            beginStructure.u(desc, 2, keepaliveRequest.oemName);
        }
        if (beginStructure.w(desc) || !Intrinsics.areEqual(keepaliveRequest.deviceId, "")) {
            beginStructure.u(desc, 3, keepaliveRequest.deviceId);
        }
        // serverId is a String, as the decoding side shows, so it is compared with "" like the
        // other text fields. A value such as "0" is still written.
        if (beginStructure.w(desc) || !Intrinsics.areEqual(keepaliveRequest.serverId, "")) {
            beginStructure.u(desc, 4, keepaliveRequest.serverId);
        }
        if (beginStructure.w(desc) || !Intrinsics.areEqual(keepaliveRequest.serverlistVersion, "")) {
            beginStructure.u(desc, 5, keepaliveRequest.serverlistVersion);
        }
        // Metric fields count as default only when they are null, so a non-null metrics object is
        // written even if it holds nothing.
        if (beginStructure.w(desc) || keepaliveRequest.pathMetrics != null) {
            beginStructure.p(desc, 6, PathMetricsSerializer.INSTANCE, keepaliveRequest.pathMetrics);
        }
        if (beginStructure.w(desc) || keepaliveRequest.pathMetricsTs != null) {
            beginStructure.p(desc, 7, PathMetricsTsSerializer.INSTANCE, keepaliveRequest.pathMetricsTs);
        }
        beginStructure.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        // Holds the mask for the current pass. It is copied into seen after the switch.
        int updated;
        e5.r0_2 desc = descriptor;
        d5.a_2 beginStructure = decoder.l(desc);
        int seen = 0;
        String domain = null;
        String type = null;
        String oemName = null;
        String deviceId = null;
        String serverId = null;
        String serverlistVersion = null;
        PathMetrics pathMetrics = null;
        int reading = 1;
        PathMetricsTs pathMetricsTs = null;
        while (reading != 0) {
            int decodeElementIndex = beginStructure.v(desc);
            switch (decodeElementIndex) {
                case -1:
                    reading = 0;
                    // continue skips the seen = updated assignment below, so the end marker never
                    // changes the mask. The loop then stops because reading is 0.
                    continue;
                case 0:
                    domain = beginStructure.D(desc, 0);
                    // Bits run 1, 2, 4 and so on up to 128 for fields 0 to 7, so a request
                    // carrying all eight fields gives a mask of 255.
                    updated = seen | 1;
                    break;
                case 1:
                    type = beginStructure.D(desc, 1);
                    updated = seen | 2;
                    break;
                case 2:
                    oemName = beginStructure.D(desc, 2);
                    updated = seen | 4;
                    break;
                case 3:
                    deviceId = beginStructure.D(desc, 3);
                    updated = seen | 8;
                    break;
                case 4:
                    serverId = beginStructure.D(desc, 4);
                    updated = seen | 16;
                    break;
                case 5:
                    serverlistVersion = beginStructure.D(desc, 5);
                    updated = seen | 32;
                    break;
                case 6:
                    // The pathMetrics read so far, null on the first read, is passed back to b
                    // together with the serializer.
                    pathMetrics = (PathMetrics) beginStructure.b(desc, 6, PathMetricsSerializer.INSTANCE, pathMetrics);
                    updated = seen | 64;
                    break;
                case 7:
                    pathMetricsTs = (PathMetricsTs) beginStructure.b(desc, 7, PathMetricsTsSerializer.INSTANCE, pathMetricsTs);
                    updated = seen | 128;
                    break;
                default:
                    // Any index other than -1 or 0 to 7 aborts decoding with
                    // UnknownFieldException.
                    throw new UnknownFieldException(decodeElementIndex);
            }
            seen = updated;
        }
        beginStructure.C(desc);
        // Fields that never arrived reach the constructor as null, with their bits clear in seen.
        return new KeepaliveRequest(seen, domain, type, oemName, deviceId, serverId, serverlistVersion, pathMetrics, pathMetricsTs);
    }
}
