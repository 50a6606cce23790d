/*
 * Converts IwanActive values to and from a structure with one required int element, server_id,
 * through kotlinx.serialization. The static block builds the descriptor once. childSerializers,
 * deserialize and serialize all describe element 0 against it, so the three must agree on its
 * index and type.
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

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.UnknownFieldException;

public final class IwanActiveSerializer implements GeneratedSerializer {
    public static final IwanActiveSerializer INSTANCE = new IwanActiveSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.IwanActive", INSTANCE, 1);
        desc.addElement("server_id", false);
        descriptor = desc;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Element 0 is declared as a plain int, which matches decodeIntElement and
        // encodeIntElement below.
        return new KSerializer[]{IntSerializer.INSTANCE};
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Reads element indexes until -1 ends the structure. Input without server_id passes seen 0 and
     * serverId 0 to the constructor. A repeated server_id keeps the last value read.
     */
    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder input = decoder.beginStructure(desc);
        boolean running = true;
        int seen = 0;
        int serverId = 0;
        while (running) {
            int index = input.decodeElementIndex(desc);
            if (index == -1) {
                running = false;
            } else {
                if (index != 0) {
                    throw new UnknownFieldException(index);
                }
                serverId = input.decodeIntElement(desc, 0);
                seen = 1;
            }
        }
        input.endStructure(desc);
        return new IwanActive(seen, serverId);
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        IwanActive iwanActive = (IwanActive) obj;
        // A null value fails here before anything is written, and an object of another class has
        // already failed the cast above.
        Intrinsics.checkNotNullParameter(iwanActive, "value");
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeEncoder output = encoder.beginStructure(desc);
        output.encodeIntElement(desc, 0, iwanActive.serverId);
        output.endStructure(desc);
    }
}
