package app.keepalive2;

import codec.Serializer;
import decoding.StructureDecoder;
import decoding.ValueDecoder;
import descriptors.Descriptor;
import encoding.StructureEncoder;
import generated.IntValueSerializer;
import generated.PluginDescriptor;
import generated.PluginSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SrActive whose "group_id" and "sr_id" elements are both required ints.
 */
public final class SrActiveSerializer implements PluginSerializer {
    public static final SrActiveSerializer INSTANCE = new SrActiveSerializer();
    public static final PluginDescriptor descriptor;

    static {
        PluginDescriptor pluginDescriptor = new PluginDescriptor("com.pelvafen.client.keepalive.SrActive", INSTANCE, 2);
        // Marked not optional, so SrActive can use the seen mask to reject input missing either
        // id.
        pluginDescriptor.addElement("group_id", false);
        pluginDescriptor.addElement("sr_id", false);
        descriptor = pluginDescriptor;
    }

    @Override
    public final Serializer[] childSerializers() {
        Serializer intSerializer = IntValueSerializer.INSTANCE;
        return new Serializer[]{intSerializer, intSerializer};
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
        boolean reading = true;
        int seen = 0;
        int groupId = 0;
        int srId = 0;
        while (reading) {
            int index = input.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            } else {
                if (index != 0) {
                    if (index != 1) {
                        // An index other than 0 or 1 aborts decoding; -1 ends the loop normally.
                        throw new UnknownFieldException(index);
                    }
                    srId = input.decodeIntElement(desc, 1);
                    i = seen | 2;
                } else {
                    groupId = input.decodeIntElement(desc, 0);
                    i = seen | 1;
                }
                seen = i;
            }
        }
        input.endStructure(desc);
        return new SrActive(seen, groupId, srId);
    }

    @Override
    public final void serialize(StructureEncoder encoder, Object obj) {
        SrActive value = (SrActive) obj;
        Intrinsics.checkNotNullParameter(value, "value");
        PluginDescriptor desc = descriptor;
        StructureEncoder output = encoder.beginStructure(desc);
        // Both ints are always written, with no default check, since neither element is optional.
        output.encodeIntElement(0, value.groupId, desc);
        output.encodeIntElement(1, value.srId, desc);
        output.endStructure(desc);
    }
}
