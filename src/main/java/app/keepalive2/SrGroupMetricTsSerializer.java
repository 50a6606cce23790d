/*
 * Encodes and decodes SrGroupMetricTs as a two-element structure: int id at index 0 and list sr at
 * index 1. The list serializer is reused from SrGroupMetricTs.childSerializers[1]. serialize
 * always writes both elements in index order. deserialize reads elements in whatever order the
 * decoder reports them, records in a bit mask which ones arrived, and passes the values and the
 * mask to the SrGroupMetricTs mask constructor.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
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
import kotlinx.serialization.UnknownFieldException;

/**
 * KSerializer for SrGroupMetricTs: id and sr are both required, so their flag is false.
 */
public final class SrGroupMetricTsSerializer implements GeneratedSerializer {
    public static final SrGroupMetricTsSerializer INSTANCE = new SrGroupMetricTsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // The element count 2 must match the two addElement calls below and the indices used in
        // serialize and deserialize.
        PluginGeneratedSerialDescriptor classDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrGroupMetricTs", INSTANCE, 2);
        classDescriptor.addElement("id", false);
        classDescriptor.addElement("sr", false);
        descriptor = classDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // This is the same instance that serialize and deserialize use for sr, so the declared
        // child list matches the serializer that actually runs.
        KSerializer srSerializer = SrGroupMetricTs.childSerializers[1];
        return new KSerializer[]{
                IntSerializer.INSTANCE,
                srSerializer
        };
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        SrGroupMetricTs metric = (SrGroupMetricTs) value;
        Intrinsics.checkNotNullParameter(metric, "value");
        PluginGeneratedSerialDescriptor descriptor = SrGroupMetricTsSerializer.descriptor;
        CompositeEncoder output = encoder.beginStructure(descriptor);

        // Both elements are written unconditionally, unlike the optional fields in
        // AuthCredentialsSerializer.
        output.encodeIntElement(descriptor, 0, metric.id);
        output.encodeSerializableElement(descriptor, 1, SrGroupMetricTs.childSerializers[1], metric.sr);
        output.endStructure(descriptor);
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor descriptor = SrGroupMetricTsSerializer.descriptor;
        CompositeDecoder input = decoder.beginStructure(descriptor);
        KSerializer[] childSerializers = SrGroupMetricTs.childSerializers;
        // Starts as null and is passed back to decodeSerializableElement as the previous value
        // each time index 1 appears.
        List srList = null;
        // One bit per field that was present in the input
        int seenFields = 0;

        int id = 0;
        boolean running = true;
        while (running) {
            // -1 means no more elements, and 0 and 1 follow the descriptor order. Example: input
            // with only id yields seenFields 1, and input with both yields 3.
            int index = input.decodeElementIndex(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    id = input.decodeIntElement(descriptor, 0);
                    seenFields |= 1;
                    break;
                case 1:
                    srList = (List) input.decodeSerializableElement(descriptor, 1, childSerializers[1], srList);
                    seenFields |= 2;
                    break;
                default:
                    // Any other index has no matching element, so decoding stops here.
                    throw new UnknownFieldException(index);
            }
        }

        input.endStructure(descriptor);
        return new SrGroupMetricTs(seenFields, id, srList);
    }
}
