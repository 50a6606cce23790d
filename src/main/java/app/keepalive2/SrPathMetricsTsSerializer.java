/*
 * Converts SrPathMetricsTs to and from a structure with two optional, nullable elements: "active",
 * handled by SrActiveSerializer, and "sites", handled by the list serializer held in
 * SrPathMetricsTs.childSerializers. deserialize loops over the indices the decoder reports and
 * keeps the latest value for each. It ORs a presence bit per element into a mask that the bitmask
 * constructor uses to null out absent fields. serialize skips null elements unless the format
 * requests defaults. Both directions share the one static descriptor.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

/**
 * KSerializer for SrPathMetricsTs with two optional elements, "active" and "sites", both nullable
 * and both marked optional in the descriptor.
 */
public final class SrPathMetricsTsSerializer implements GeneratedSerializer {
    public static final SrPathMetricsTsSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // INSTANCE is assigned before the descriptor is created because the descriptor keeps a
        // reference to this serializer.
        SrPathMetricsTsSerializer srPathMetricsTsSerializer = new SrPathMetricsTsSerializer();
        INSTANCE = srPathMetricsTsSerializer;
        PluginGeneratedSerialDescriptor pluginDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrPathMetricsTs", srPathMetricsTsSerializer, 2);
        // addElement order fixes index 0 as "active" and index 1 as "sites". Both are optional, so
        // either may be absent from input.
        pluginDescriptor.addElement("active", true);
        pluginDescriptor.addElement("sites", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] serializers = SrPathMetricsTs.childSerializers;
        // Each child is wrapped as nullable because either field may be null. The list serializer
        // is reused from SrPathMetricsTs rather than built again.
        return new KSerializer[]{BuiltinSerializersKt.getNullable(SrActiveSerializer.INSTANCE), BuiltinSerializersKt.getNullable(serializers[1])};
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        int i;
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        KSerializer[] serializers = SrPathMetricsTs.childSerializers;
        SrActive srActive = null;
        List list = null;
        int seen = 0;
        boolean reading = true;
        while (reading) {
            // The decoder returns -1 when the structure is finished. Any index other than 0 or 1
            // throws UnknownFieldException.
            int index = input.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            } else {
                if (index != 0) {
                    if (index != 1) {
                        throw new UnknownFieldException(index);
                    }
                    // The list read so far is passed as the previous value, so a repeated "sites"
                    // element is decoded against it.
                    list = (List) input.decodeNullableSerializableElement(desc, 1, serializers[1], list);
                    // Bit 2 marks "sites" and bit 1 marks "active". Input with only "sites" yields
                    // seen = 2, so the constructor sets active to null.
                    i = seen | 2;
                } else {
                    srActive = (SrActive) input.decodeNullableSerializableElement(desc, 0, SrActiveSerializer.INSTANCE, srActive);
                    i = seen | 1;
                }
                seen = i;
            }
        }
        input.endStructure(desc);
        return new SrPathMetricsTs(seen, srActive, list);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        SrPathMetricsTs value = (SrPathMetricsTs) obj;
        Intrinsics.checkNotNullParameter(value, "value");
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        // A null field is omitted unless shouldEncodeElementDefault asks for defaults, in which
        // case null is written explicitly.
        if (output.shouldEncodeElementDefault(desc, 0) || value.active != null) {
            output.encodeNullableSerializableElement(desc, 0, SrActiveSerializer.INSTANCE, value.active);
        }
        if (output.shouldEncodeElementDefault(desc, 1) || value.sites != null) {
            output.encodeNullableSerializableElement(desc, 1, SrPathMetricsTs.childSerializers[1], value.sites);
        }
        output.endStructure(desc);
    }
}
