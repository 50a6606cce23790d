/*
 * Converts SrGroupMetric to and from a two-element structure: an int id at index 0 and a list sr
 * at index 1. The serializer for sr comes from SrGroupMetric.childSerializers. The static block
 * builds the descriptor and the singleton once. Decoding loops over element indices, records each
 * field it reads in a bit mask and passes that mask to the SrGroupMetric constructor.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class SrGroupMetricSerializer implements GeneratedSerializer {
    public static final SrGroupMetricSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        SrGroupMetricSerializer srGroupMetricSerializer = new SrGroupMetricSerializer();
        INSTANCE = srGroupMetricSerializer;
        // Declares two elements. The false flag marks each as not optional, so both id and sr are
        // expected in every input.
        PluginGeneratedSerialDescriptor genDesc = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrGroupMetric", srGroupMetricSerializer, 2);
        genDesc.addElement("id", false);
        genDesc.addElement("sr", false);
        descriptor = genDesc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Slot 0 is the int serializer for id. Slot 1 reuses the list serializer that
        // SrGroupMetric keeps for sr, so encoding and decoding use the same one.
        return new KSerializer[]{IntSerializer.INSTANCE, SrGroupMetric.childSerializers[1]};
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        SrGroupMetric srGroupMetric = (SrGroupMetric) value;
        Intrinsics.checkNotNullParameter(srGroupMetric, "value");
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(desc);
        beginStructure.encodeIntElement(desc, 0, srGroupMetric.id);
        // Both elements are always written here, and no default value is skipped.
        beginStructure.encodeSerializableElement(desc, 1, SrGroupMetric.childSerializers[1], srGroupMetric.sr);
        beginStructure.endStructure(desc);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder beginStructure = decoder.beginStructure(desc);
        KSerializer[] childSerializers = SrGroupMetric.childSerializers;
        List sr = null;
        int reading = 1;
        int seen = 0;
        int id = 0;
        while (reading != 0) {
            // An index of -1 ends the loop. Indices can arrive in any order, and any index other
            // than 0 or 1 throws UnknownFieldException.
            int decodeElementIndex = beginStructure.decodeElementIndex(desc);
            if (decodeElementIndex == -1) {
                reading = 0;
            } else if (decodeElementIndex == 0) {
                id = beginStructure.decodeIntElement(desc, 0);
                seen |= 1;
            } else if (decodeElementIndex != 1) {
                throw new UnknownFieldException(decodeElementIndex);
            } else {
                // Passes the sr read so far, null at first, as the old value, so the element
                // serializer receives it if sr appears more than once.
                sr = (List) beginStructure.decodeSerializableElement(desc, 1, childSerializers[1], sr);
                seen |= 2;
            }
        }
        beginStructure.endStructure(desc);
        // For example, input with only id gives seen = 1, and the constructor gets that mask with
        // the sr bit clear.
        return new SrGroupMetric(seen, id, sr);
    }
}
