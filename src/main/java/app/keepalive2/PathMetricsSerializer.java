/*
 * Converts PathMetrics to and from any kotlinx.serialization format as a structure with two
 * optional, nullable elements, "iwan" and "sr". Each element is delegated to its own serializer. A
 * shared INSTANCE and a static descriptor are built when the class loads. deserialize reads
 * elements in whatever order the decoder yields them, records the ones that arrived in a bitmask,
 * and passes that mask with the values to the PathMetrics constructor. serialize writes the
 * non-null elements, and writes null ones only when the format asks for defaults.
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

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

/**
 * KSerializer for PathMetrics with optional, nullable "iwan" and "sr" elements.
 */
public final class PathMetricsSerializer implements GeneratedSerializer {
    /**
     * Declared before the static block so the descriptor built there receives a non-null
     * serializer reference, because field initializers and static blocks run in text order.
     */
    public static final PathMetricsSerializer INSTANCE = new PathMetricsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.PathMetrics", INSTANCE, 2);
        // Element indices follow addElement order, so 0 is "iwan" and 1 is "sr". Both are flagged
        // optional, so input may omit either one.
        pluginDescriptor.addElement("iwan", true);
        pluginDescriptor.addElement("sr", true);
        descriptor = pluginDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{BuiltinSerializersKt.getNullable(IwanPathMetricsSerializer.INSTANCE), BuiltinSerializersKt.getNullable(SrPathMetricsSerializer.INSTANCE)};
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
        IwanPathMetrics iwanPathMetrics = null;
        SrPathMetrics srPathMetrics = null;
        boolean reading = true;
        int seen = 0;
        while (reading) {
            // The decoder returns -1 when no elements remain. Any index other than 0 or 1 is
            // rejected with UnknownFieldException.
            int index = input.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            } else {
                if (index != 0) {
                    if (index != 1) {
                        throw new UnknownFieldException(index);
                    }
                    // The value read so far is passed in as the previous value, so a repeated
                    // element is decoded against what was already read.
                    srPathMetrics = (SrPathMetrics) input.decodeNullableSerializableElement(desc, 1, SrPathMetricsSerializer.INSTANCE, srPathMetrics);
                    // Bit 1 marks "iwan" and bit 2 marks "sr". Input holding only "sr" ends with
                    // seen = 2, and both present gives 3. This lets an absent element be told
                    // apart from one read as null.
                    i = seen | 2;
                } else {
                    iwanPathMetrics = (IwanPathMetrics) input.decodeNullableSerializableElement(desc, 0, IwanPathMetricsSerializer.INSTANCE, iwanPathMetrics);
                    i = seen | 1;
                }
                seen = i;
            }
        }
        input.endStructure(desc);
        return new PathMetrics(seen, iwanPathMetrics, srPathMetrics);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        PathMetrics value = (PathMetrics) obj;
        Intrinsics.checkNotNullParameter(value, "value");
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        // A null element is left out unless the format's shouldEncodeElementDefault requests
        // defaults, in which case null is written explicitly.
        if (output.shouldEncodeElementDefault(desc, 0) || value.iwan != null) {
            output.encodeNullableSerializableElement(desc, 0, IwanPathMetricsSerializer.INSTANCE, value.iwan);
        }
        if (output.shouldEncodeElementDefault(desc, 1) || value.sr != null) {
            output.encodeNullableSerializableElement(desc, 1, SrPathMetricsSerializer.INSTANCE, value.sr);
        }
        output.endStructure(desc);
    }
}
