/*
 * Converts SrUpdateRef values to and from kotlinx.serialization's structured form with three
 * optional elements: updated (boolean, index 0), version (string, index 1) and hash (string, index
 * 2). Encoding drops a field at its default unless the format asks for defaults. Decoding records
 * each element it reads as a bit in a mask and passes that mask to the SrUpdateRef constructor
 * with the values.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class SRUpdateRefSerializer implements GeneratedSerializer {
    /**
     * INSTANCE is created before descriptor, so the descriptor built in the static block can refer
     * back to it.
     */
    public static final SRUpdateRefSerializer INSTANCE = new SRUpdateRefSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SRUpdateRef", INSTANCE, 3);
        // The true flag marks each element optional, so input that omits it still decodes.
        generatedDescriptor.addElement("updated", true);
        generatedDescriptor.addElement("version", true);
        generatedDescriptor.addElement("hash", true);
        descriptor = generatedDescriptor;
    }

    // Serializers of the elements, in element order.
    @Override
    public final KSerializer[] childSerializers() {
        // Array positions must follow the descriptor's element indexes: 0 is the boolean, 1 and 2
        // are strings.
        KSerializer[] children = new KSerializer[3];
        children[0] = BooleanSerializer.INSTANCE;
        children[2] = children[1] = StringSerializer.INSTANCE;
        return children;
    }

    // Writes each field unless it holds its default and defaults are skipped.
    @Override
    public final void serialize(Encoder encoder, Object value) {
        SrUpdateRef ref = (SrUpdateRef) value;
        PluginGeneratedSerialDescriptor desc = SRUpdateRefSerializer.descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        // The format is asked separately for each element whether defaults are written, so its
        // policy decides whether false and "" still appear.
        boolean encodeDefaults = output.shouldEncodeElementDefault(desc, 0);
        boolean updated = ref.updated;
        if (encodeDefaults || updated) {
            output.encodeBooleanElement(desc, 0, updated);
        }
        boolean encodeDefaults1 = output.shouldEncodeElementDefault(desc, 1);
        String version = ref.version;
        // The empty string is the default for both string elements, compared with
        // Intrinsics.areEqual.
        if (encodeDefaults1 || !Intrinsics.areEqual(version, "")) {
            output.encodeStringElement(desc, 1, version);
        }
        boolean encodeDefaults2 = output.shouldEncodeElementDefault(desc, 2);
        String hash = ref.hash;
        if (encodeDefaults2 || !Intrinsics.areEqual(hash, "")) {
            output.encodeStringElement(desc, 2, hash);
        }
        // endStructure must follow the last element so the format can close the object.
        output.endStructure(desc);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    // Reads elements by index until the decoder reports the end (-1).
    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = SRUpdateRefSerializer.descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        String version = null;
        // reading stays 1 until decodeElementIndex returns -1, the library's end marker.
        int reading = 1;
        // seen gets bit 1 for updated, 2 for version and 4 for hash, so an input with only hash
        // yields seen = 4.
        int seen = 0;
        boolean updated = false;
        String hash = null;
        while (reading != 0) {
            int index = input.decodeElementIndex(desc);
            if (index != -1) {
                // The nested index tests dispatch 0, 1 and 2; any other index is rejected with
                // UnknownFieldException.
                if (index != 0) {
                    if (index != 1) {
                        if (index != 2) {
                            throw new UnknownFieldException(index);
                        }
                        hash = input.decodeStringElement(desc, 2);
                        seen |= 4;
                        continue;
                    }
                    version = input.decodeStringElement(desc, 1);
                    seen |= 2;
                    continue;
                }
                updated = input.decodeBooleanElement(desc, 0);
                seen |= 1;
                continue;
            }
            reading = 0;
        }
        input.endStructure(desc);
        // Argument order here is seen, version, hash, updated, not element order; unread elements
        // still hold null or false.
        return new SrUpdateRef(seen, version, hash, updated);
    }
}
