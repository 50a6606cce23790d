/*
 * kotlinx.serialization serializer for SrEntryMetricTs, the per-bucket form of an SR entry that
 * PathMetricsTracker.snapshot builds. Its elements are an int id, a required latency_us list and
 * an optional full_path series. Decoding uses the same index-and-mask loop as the other
 * serializers and passes the mask to the SrEntryMetricTs mask constructor. Both directions take
 * the list serializer from SrEntryMetricTs.$childSerializers[1].
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

public final class SrEntryMetricTsSerializer implements GeneratedSerializer {
    public static final SrEntryMetricTsSerializer INSTANCE = new SrEntryMetricTsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // id and latency_us are required and full_path is optional, fixing indexes 0, 1 and 2.
        PluginGeneratedSerialDescriptor serialDesc = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrEntryMetricTs", INSTANCE, 3);
        serialDesc.addElement("id", false);
        serialDesc.addElement("latency_us", false);
        serialDesc.addElement("full_path", true);
        descriptor = serialDesc;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Only full_path is wrapped as nullable. The latency list serializer comes from
        // SrEntryMetricTs.
        return new KSerializer[]{IntSerializer.INSTANCE, SrEntryMetricTs.$childSerializers[1], BuiltinSerializersKt.getNullable(SrFullPathMetricTsSerializer.INSTANCE)};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder reader = decoder.beginStructure(desc);
        KSerializer[] childSerializers = SrEntryMetricTs.$childSerializers;
        List latencyUs2 = null;
        int readSize = 1;
        // Bits 1, 2 and 4 record indexes 0, 1 and 2. Rejecting a missing required element is left
        // to the SrEntryMetricTs constructor that receives the mask.
        int mask = 0;
        int id2 = 0;
        SrFullPathMetricTs fullPath2 = null;
        while (readSize != 0) {
            int index = reader.decodeElementIndex(desc);
            if (index == -1) {
                readSize = 0;
            } else if (index == 0) {
                id2 = reader.decodeIntElement(desc, 0);
                mask |= 1;
            } else if (index == 1) {
                // Uses the non-nullable decode because latency_us is a required list rather than a
                // nullable field.
                latencyUs2 = (List) reader.decodeSerializableElement(desc, 1, childSerializers[1], latencyUs2);
                mask |= 2;
            } else if (index != 2) {
                throw new UnknownFieldException(index);
            } else {
                fullPath2 = (SrFullPathMetricTs) reader.decodeNullableSerializableElement(desc, 2, SrFullPathMetricTsSerializer.INSTANCE, fullPath2);
                mask |= 4;
            }
        }
        reader.endStructure(desc);
        return new SrEntryMetricTs(mask, id2, latencyUs2, fullPath2);
    }

    @Override
    public final void serialize(Encoder output, Object value) {
        SrEntryMetricTs metric = (SrEntryMetricTs) value;
        Intrinsics.checkNotNullParameter(metric, "value");
        PluginGeneratedSerialDescriptor serialDesc = descriptor;
        CompositeEncoder encoder = output.beginStructure(serialDesc);
        encoder.encodeIntElement(serialDesc, 0, metric.id);
        // The latency list is always written. Only full_path is skipped, and only when it is null
        // and defaults are not requested.
        encoder.encodeSerializableElement(serialDesc, 1, SrEntryMetricTs.$childSerializers[1], metric.latencyUs);
        if (encoder.shouldEncodeElementDefault(serialDesc, 2) || metric.fullPath != null) {
            encoder.encodeNullableSerializableElement(serialDesc, 2, SrFullPathMetricTsSerializer.INSTANCE, metric.fullPath);
        }
        encoder.endStructure(serialDesc);
    }
}
