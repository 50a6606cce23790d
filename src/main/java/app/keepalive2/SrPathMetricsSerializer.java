/*
 * Maps SrPathMetrics to and from kotlinx.serialization's structured form as two optional, nullable
 * elements, active at index 0 and sites at index 1. The element serializers come from
 * SrActiveSerializer and SrPathMetrics.$childSerializers, so a change to the list type belongs in
 * SrPathMetrics. Decoding records the elements it reads in a bit mask, which the SrPathMetrics
 * constructor uses to choose between the read value and null.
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

import kotlinx.serialization.UnknownFieldException;

public final class SrPathMetricsSerializer implements GeneratedSerializer {
    public static final SrPathMetricsSerializer INSTANCE = new SrPathMetricsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrPathMetrics", INSTANCE, 2);
        // Both elements are flagged optional, so an empty object decodes to an instance with both
        // fields null.
        generatedDescriptor.addElement("active", true);
        generatedDescriptor.addElement("sites", true);
        descriptor = generatedDescriptor;
    }

    // Serializers of the elements, in element order; both are nullable.
    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] children = SrPathMetrics.$childSerializers;
        // getNullable wraps each serializer so null values can be written and read.
        return new KSerializer[]{BuiltinSerializersKt.getNullable(SrActiveSerializer.INSTANCE), BuiltinSerializersKt.getNullable(children[1])};
    }

    // Writes each field unless it is null and defaults are skipped.
    @Override
    public final void serialize(Encoder encoder, Object value) {
        SrPathMetrics metrics = (SrPathMetrics) value;
        PluginGeneratedSerialDescriptor desc = SrPathMetricsSerializer.descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        SrPathMetricsCompanion companion = SrPathMetrics.Companion;
        boolean encodeDefaults = output.shouldEncodeElementDefault(desc, 0);
        SrActive active = metrics.active;
        if (encodeDefaults || active != null) {
            output.encodeNullableSerializableElement(desc, 0, SrActiveSerializer.INSTANCE, active);
        }
        boolean encodeDefaults1 = output.shouldEncodeElementDefault(desc, 1);
        List sites = metrics.sites;
        if (encodeDefaults1 || sites != null) {
            // The list goes through the same serializer that childSerializers exposes for index 1,
            // so writing and reading agree.
            output.encodeNullableSerializableElement(desc, 1, SrPathMetrics.$childSerializers[1], sites);
        }
        output.endStructure(desc);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    // Reads elements by index until the decoder reports the end (-1).
    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = SrPathMetricsSerializer.descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        // The previous value of each local is passed back to decodeNullableSerializableElement, so
        // a repeated element can build on what was already read.
        KSerializer[] children = SrPathMetrics.$childSerializers;
        SrActive active = null;
        int reading = 1;
        int seen = 0;
        List sites = null;
        while (reading != 0) {
            // decodeElementIndex returns -1 when the structure ends; index 0 sets bit 1, index 1
            // sets bit 2, and any other index throws UnknownFieldException.
            int index = input.decodeElementIndex(desc);
            if (index != -1) {
                if (index != 0) {
                    if (index != 1) {
                        throw new UnknownFieldException(index);
                    }
                    sites = (List) input.decodeNullableSerializableElement(desc, 1, children[1], sites);
                    seen |= 2;
                    continue;
                }
                active = (SrActive) input.decodeNullableSerializableElement(desc, 0, SrActiveSerializer.INSTANCE, active);
                seen |= 1;
                continue;
            }
            reading = 0;
        }
        input.endStructure(desc);
        // For input with only sites, seen = 2 and the result keeps sites but has active null.
        return new SrPathMetrics(seen, active, sites);
    }
}
