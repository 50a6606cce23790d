/*
 * kotlinx.serialization serializer for SrEntryMetric, with elements named id, latency_ms,
 * latency_us and full_path. Decoding loops over element indexes until the decoder reports the end,
 * keeping each value and one mask bit per index seen. It then hands the mask to SrEntryMetric's
 * mask constructor, which rejects a missing id or latency_ms. Encoding always writes the three
 * ints, and writes full_path only when it is present or defaults are requested.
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

import kotlinx.serialization.UnknownFieldException;

public final class SrEntryMetricSerializer implements GeneratedSerializer {
    public static final SrEntryMetricSerializer INSTANCE = new SrEntryMetricSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // Indexes 0 to 3 follow this addElement order. The first two elements are required (false)
        // and the last two optional (true).
        PluginGeneratedSerialDescriptor serialDesc = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrEntryMetric", INSTANCE, 4);
        serialDesc.addElement("id", false);
        serialDesc.addElement("latency_ms", false);
        serialDesc.addElement("latency_us", true);
        serialDesc.addElement("full_path", true);
        descriptor = serialDesc;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Three int serializers and one nullable full-path serializer, listed in element order.
        return new KSerializer[]{IntSerializer.INSTANCE, IntSerializer.INSTANCE, IntSerializer.INSTANCE, BuiltinSerializersKt.getNullable(SrFullPathMetricSerializer.INSTANCE)};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder reader = decoder.beginStructure(desc);
        // mask collects 1, 2, 4 and 8 for indexes 0 to 3. For example, a payload with only id and
        // latency_ms ends with mask 3, so latencyUs falls back to 0 and fullPath to null.
        int mask = 0;
        int id2 = 0;
        int latencyMs2 = 0;
        int latencyUs = 0;
        SrFullPathMetric fullPath2 = null;
        int readSize = 1;
        while (readSize != 0) {
            int index = reader.decodeElementIndex(desc);
            if (index == -1) {
                readSize = 0;
            } else if (index == 0) {
                id2 = reader.decodeIntElement(desc, 0);
                mask |= 1;
            } else if (index == 1) {
                latencyMs2 = reader.decodeIntElement(desc, 1);
                mask |= 2;
            } else if (index == 2) {
                latencyUs = reader.decodeIntElement(desc, 2);
                mask |= 4;
            } else if (index != 3) {
                throw new UnknownFieldException(index);
            } else {
                fullPath2 = (SrFullPathMetric) reader.decodeNullableSerializableElement(desc, 3, SrFullPathMetricSerializer.INSTANCE, fullPath2);
                mask |= 8;
            }
        }
        reader.endStructure(desc);
        return new SrEntryMetric(mask, id2, latencyMs2, latencyUs, fullPath2);
    }

    @Override
    public final void serialize(Encoder output, Object obj) {
        SrEntryMetric value = (SrEntryMetric) obj;
        Intrinsics.checkNotNullParameter(value, "value");
        PluginGeneratedSerialDescriptor serialDesc = descriptor;
        CompositeEncoder encoder = output.beginStructure(serialDesc);
        encoder.encodeIntElement(serialDesc, 0, value.id);
        encoder.encodeIntElement(serialDesc, 1, value.latencyMs);
        // latency_us is written even when it is 0, unlike full_path below, which is skipped when
        // null.
        encoder.encodeIntElement(serialDesc, 2, value.latencyUs);
        if (encoder.shouldEncodeElementDefault(serialDesc, 3) || value.fullPath != null) {
            encoder.encodeNullableSerializableElement(serialDesc, 3, SrFullPathMetricSerializer.INSTANCE, value.fullPath);
        }
        encoder.endStructure(serialDesc);
    }
}
