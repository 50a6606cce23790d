package app.keepalive2;

import java.util.List;

import builtins.SerializerExtensions;
import codec.Serializer;
import decoding.StructureDecoder;
import decoding.ValueDecoder;
import descriptors.Descriptor;
import encoding.StructureEncoder;
import generated.PluginDescriptor;
import generated.PluginSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SrPathMetricsTs with two optional elements, "active" and "sites", both nullable
 * and both marked optional in the descriptor.
 */
public final class SrPathMetricsTsSerializer implements PluginSerializer {
    public static final SrPathMetricsTsSerializer INSTANCE;
    public static final PluginDescriptor descriptor;

    static {
        SrPathMetricsTsSerializer srPathMetricsTsSerializer = new SrPathMetricsTsSerializer();
        INSTANCE = srPathMetricsTsSerializer;
        PluginDescriptor pluginDescriptor = new PluginDescriptor("com.pelvafen.client.keepalive.SrPathMetricsTs", srPathMetricsTsSerializer, 2);
        pluginDescriptor.addElement("active", true);
        pluginDescriptor.addElement("sites", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final Serializer[] childSerializers() {
        Serializer[] serializers = SrPathMetricsTs.childSerializers;
        // Index 0 uses the SrActive serializer directly; index 1 reuses the list serializer kept
        // on SrPathMetricsTs so both directions share one instance.
        return new Serializer[]{SerializerExtensions.nullable(SrActiveSerializer.INSTANCE), SerializerExtensions.nullable(serializers[1])};
    }

    @Override
    public final Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(ValueDecoder decoder) {
        int i;
        PluginDescriptor desc = descriptor;
        StructureDecoder input = decoder.beginStructure(desc);
        Serializer[] serializers = SrPathMetricsTs.childSerializers;
        SrActive srActive = null;
        List list = null;
        // Each decoded element sets its bit, 1 for active and 2 for sites; the constructor uses
        // these bits to tell absent from explicitly null.
        int seen = 0;
        boolean reading = true;
        while (reading) {
            int index = input.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            } else {
                if (index != 0) {
                    if (index != 1) {
                        // Any index other than 0, 1 or the end marker -1 fails the whole decode
                        // instead of being skipped.
                        throw new UnknownFieldException(index);
                    }
                    // The previous value is passed so a repeated key decodes against it rather
                    // than starting over.
                    list = (List) input.decodeNullableElement(desc, 1, serializers[1], list);
                    i = seen | 2;
                } else {
                    srActive = (SrActive) input.decodeNullableElement(desc, 0, SrActiveSerializer.INSTANCE, srActive);
                    i = seen | 1;
                }
                seen = i;
            }
        }
        input.endStructure(desc);
        return new SrPathMetricsTs(seen, srActive, list);
    }

    @Override
    public final void serialize(StructureEncoder encoder, Object obj) {
        SrPathMetricsTs value = (SrPathMetricsTs) obj;
        Intrinsics.checkNotNullParameter(value, "value");
        PluginDescriptor desc = descriptor;
        StructureEncoder output = encoder.beginStructure(desc);
        // A null element is left out of the output unless the encoder is set to write defaults.
        if (output.shouldEncodeDefaults(desc) || value.active != null) {
            output.encodeNullableElement(desc, 0, SrActiveSerializer.INSTANCE, value.active);
        }
        if (output.shouldEncodeDefaults(desc) || value.sites != null) {
            output.encodeNullableElement(desc, 1, SrPathMetricsTs.childSerializers[1], value.sites);
        }
        output.endStructure(desc);
    }
}
