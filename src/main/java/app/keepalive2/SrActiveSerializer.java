/*
 * Converts SrActive to and from a structure of two int elements, "group_id" at index 0 and "sr_id"
 * at index 1, both declared as required. deserialize collects whichever ints the decoder supplies
 * and tracks them in a bitmask. It then passes the mask and both values to the SrActive
 * constructor. serialize writes both ints in index order with no null or default checks.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.IntSerializer;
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
 * KSerializer for SrActive whose "group_id" and "sr_id" elements are both required ints.
 */
public final class SrActiveSerializer implements GeneratedSerializer {
    public static final SrActiveSerializer INSTANCE = new SrActiveSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor pluginDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrActive", INSTANCE, 2);
        pluginDescriptor.addElement("group_id", false);
        pluginDescriptor.addElement("sr_id", false);
        descriptor = pluginDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer intSerializer = IntSerializer.INSTANCE;
        return new KSerializer[]{intSerializer, intSerializer};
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
        boolean reading = true;
        int seen = 0;
        // Both locals start at 0 so that an element missing from the input still hands a defined
        // int to the constructor. The mask records which of the two were actually read.
        int groupId = 0;
        int srId = 0;
        while (reading) {
            // The loop ends when the decoder returns -1. Any index outside 0 and 1 throws
            // UnknownFieldException.
            int index = input.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            } else {
                if (index != 0) {
                    if (index != 1) {
                        throw new UnknownFieldException(index);
                    }
                    srId = input.decodeIntElement(desc, 1);
                    // For example, input with only "group_id" leaves seen = 1, only "sr_id" gives
                    // 2, and both give 3.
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
    public final void serialize(Encoder encoder, Object obj) {
        SrActive value = (SrActive) obj;
        Intrinsics.checkNotNullParameter(value, "value");
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        // Both required elements are emitted every time, even when their value is 0.
        output.encodeIntElement(desc, 0, value.groupId);
        output.encodeIntElement(desc, 1, value.srId);
        output.endStructure(desc);
    }
}
