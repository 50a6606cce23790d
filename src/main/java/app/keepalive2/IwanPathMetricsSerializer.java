/*
 * kotlinx.serialization serializer for IwanPathMetrics with two optional elements, active at index
 * 0 and servers at index 1. deserialize reads elements in whatever order the decoder reports them
 * and sets one mask bit per index seen. The mask constructor of IwanPathMetrics then turns each
 * unseen element into null. serialize writes an element only when it is non-null or the encoder
 * asks for defaults. Both directions take the servers list serializer from
 * IwanPathMetrics.$childSerializers[1].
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
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

public final class IwanPathMetricsSerializer implements GeneratedSerializer {
    public static final IwanPathMetricsSerializer INSTANCE = new IwanPathMetricsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // The addElement order fixes indexes 0 and 1 used below. The true flags mark both elements
        // optional, so a payload may omit either one.
        PluginGeneratedSerialDescriptor serialDesc = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.IwanPathMetrics", INSTANCE, 2);
        serialDesc.addElement("active", true);
        serialDesc.addElement("servers", true);
        descriptor = serialDesc;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] childSerializers = IwanPathMetrics.$childSerializers;
        // Both children are wrapped as nullable, matching fields that may hold null.
        return new KSerializer[]{BuiltinSerializersKt.getNullable(IwanActiveSerializer.INSTANCE), BuiltinSerializersKt.getNullable(childSerializers[1])};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder reader = decoder.beginStructure(desc);
        KSerializer[] childSerializers = IwanPathMetrics.$childSerializers;
        int mask = 0;
        IwanActive active2 = null;
        int readSize = 1;
        List list = null;
        while (readSize != 0) {
            int index = reader.decodeElementIndex(desc);
            // -1 is CompositeDecoder.DECODE_DONE and ends the loop. Any index outside 0 and 1
            // raises UnknownFieldException.
            if (index == -1) {
                readSize = 0;
            } else if (index == 0) {
                active2 = (IwanActive) reader.decodeNullableSerializableElement(desc, 0, IwanActiveSerializer.INSTANCE, active2);
                // Bit 1 records active and bit 2 records servers. A payload carrying only servers
                // ends with mask 2, so the constructor nulls active.
                mask |= 1;
            } else if (index == 1) {
                list = (List) reader.decodeNullableSerializableElement(desc, 1, childSerializers[1], list);
                mask |= 2;
            } else {
                throw new UnknownFieldException(index);
            }
        }
        reader.endStructure(desc);
        return new IwanPathMetrics(mask, active2, list);
    }

    @Override
    public final void serialize(Encoder output, Object value) {
        IwanPathMetrics metrics = (IwanPathMetrics) value;
        Intrinsics.checkNotNullParameter(metrics, "value");
        PluginGeneratedSerialDescriptor serialDesc = descriptor;
        CompositeEncoder encoder = output.beginStructure(serialDesc);
        IwanPathMetricsCompanion iwanPathMetricsCompanion = IwanPathMetrics.Companion;
        // A null active is left out of the output unless shouldEncodeElementDefault returns true,
        // in which case it is written as null. The servers check below follows the same rule.
        if (encoder.shouldEncodeElementDefault(serialDesc, 0) || metrics.active != null) {
            encoder.encodeNullableSerializableElement(serialDesc, 0, IwanActiveSerializer.INSTANCE, metrics.active);
        }
        if (encoder.shouldEncodeElementDefault(serialDesc, 1) || metrics.servers != null) {
            encoder.encodeNullableSerializableElement(serialDesc, 1, IwanPathMetrics.$childSerializers[1], metrics.servers);
        }
        encoder.endStructure(serialDesc);
    }
}
