package app.keepalive2;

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
 * Serializer for PathMetrics with optional, nullable "iwan" and "sr" elements.
 */
public final class PathMetricsSerializer implements PluginSerializer {
    public static final PathMetricsSerializer instance = new PathMetricsSerializer();
    public static final PluginDescriptor descriptor;

    static {
        PluginDescriptor pluginDescriptor = new PluginDescriptor("com.pelvafen.client.keepalive.PathMetrics", instance, 2);
        pluginDescriptor.addElement("iwan", true);
        pluginDescriptor.addElement("sr", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final Serializer[] childSerializers() {
        return new Serializer[]{SerializerExtensions.nullable(IwanPathMetricsSerializer.INSTANCE), SerializerExtensions.nullable(SrPathMetricsSerializer.instance)};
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
        IwanPathMetrics iwanPathMetrics = null;
        SrPathMetrics srPathMetrics = null;
        boolean reading = true;
        // Bit 1 records iwan and bit 2 records sr; PathMetrics receives the mask to tell which
        // elements appeared.
        int seen = 0;
        while (reading) {
            int index = input.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            } else {
                if (index != 0) {
                    if (index != 1) {
                        // Indexes beyond 1 raise an error; -1 alone ends the loop.
                        throw new UnknownFieldException(index);
                    }
                    // Passing the earlier value lets a repeated "sr" element decode against what
                    // was already read.
                    srPathMetrics = (SrPathMetrics) input.decodeNullableElement(desc, 1, SrPathMetricsSerializer.instance, srPathMetrics);
                    i = seen | 2;
                } else {
                    iwanPathMetrics = (IwanPathMetrics) input.decodeNullableElement(desc, 0, IwanPathMetricsSerializer.INSTANCE, iwanPathMetrics);
                    i = seen | 1;
                }
                seen = i;
            }
        }
        input.endStructure(desc);
        return new PathMetrics(seen, iwanPathMetrics, srPathMetrics);
    }

    @Override
    public final void serialize(StructureEncoder encoder, Object obj) {
        PathMetrics value = (PathMetrics) obj;
        Intrinsics.checkNotNullParameter(value, "value");
        PluginDescriptor desc = descriptor;
        StructureEncoder output = encoder.beginStructure(desc);
        // Null elements are omitted unless the encoder writes defaults, so a decode of that output
        // restores them as null through the mask.
        if (output.shouldEncodeDefaults(desc) || value.iwan != null) {
            output.encodeNullableElement(desc, 0, IwanPathMetricsSerializer.INSTANCE, value.iwan);
        }
        if (output.shouldEncodeDefaults(desc) || value.sr != null) {
            output.encodeNullableElement(desc, 1, SrPathMetricsSerializer.instance, value.sr);
        }
        output.endStructure(desc);
    }
}
