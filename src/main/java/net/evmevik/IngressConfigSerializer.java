/*
 * Converts IngressConfig to and from kotlinx.serialization's encoder and decoder. A six-element
 * descriptor is built once, in the static block, and every method uses it. Elements 0 to 3 are
 * required and elements 4 and 5 are optional. serialize writes the fields by their element index
 * and leaves out an optional field that still holds its default. deserialize records in a bit mask
 * which indices it saw, then passes that mask to IngressConfig's mask constructor, which rejects
 * missing required fields and fills in the defaults.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

public final class IngressConfigSerializer implements GeneratedSerializer {
    public static final IngressConfigSerializer instance;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] serializers = new KSerializer[6];
        StringSerializer stringSerializer = StringSerializer.INSTANCE;
        serializers[0] = stringSerializer;
        IntSerializer intSerializer = IntSerializer.INSTANCE;
        serializers[1] = intSerializer;
        serializers[2] = stringSerializer;
        serializers[3] = stringSerializer;
        serializers[4] = intSerializer;
        serializers[5] = stringSerializer;
        return serializers;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        IngressConfig ingressConfig = (IngressConfig) obj;
        // The value is cast before this null check, so a non-IngressConfig argument fails at the
        // cast first.
        Intrinsics.checkNotNullParameter(ingressConfig, "value");
        PluginGeneratedSerialDescriptor desc = descriptor;
        // Every element write must come between beginStructure and endStructure on the same
        // descriptor.
        CompositeEncoder output = encoder.beginStructure(desc);

        output.encodeStringElement(desc, 0, ingressConfig.serverName);
        output.encodeIntElement(desc, 1, ingressConfig.serverPort);
        output.encodeStringElement(desc, 2, ingressConfig.userName);
        output.encodeStringElement(desc, 3, ingressConfig.passWord);

        // optional fields are written only when set or when defaults are requested
        boolean shouldEncodeMtu = output.shouldEncodeElementDefault(desc, 4);
        int mtu = ingressConfig.mtu;
        // The MTU is written when the format asks for defaults or when it differs from the default
        // 0. For example, mtu 1392 is always written, while mtu 0 is written only if
        // shouldEncodeElementDefault returns true.
        if (shouldEncodeMtu || mtu != 0) {
            output.encodeIntElement(desc, 4, mtu);
        }

        boolean shouldEncodeSalt = output.shouldEncodeElementDefault(desc, 5);
        String salt = ingressConfig.salt;
        // The same rule applies to salt, with "" as the default that the mask constructor restores
        // on read.
        if (shouldEncodeSalt || !Intrinsics.areEqual(salt, "")) {
            output.encodeStringElement(desc, 5, salt);
        }

        output.endStructure(desc);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(Decoder valueHolder) {
        PluginGeneratedSerialDescriptor desc = descriptor;
        CompositeDecoder valueReader = valueHolder.beginStructure(desc);

        int bits = 0;
        int serverPort = 0;
        int mtu = 0;
        String serverName = null;
        String userName = null;
        String passWord = null;
        String salt = null;

        boolean keepReading = true;
        while (keepReading) {
            int index = valueReader.decodeElementIndex(desc);
            switch (index) {
                // -1 is CompositeDecoder.DECODE_DONE, which ends the element loop.
                case -1:
                    keepReading = false;
                    break;
                case 0:
                    serverName = valueReader.decodeStringElement(desc, 0);
                    bits |= 1;
                    break;
                case 1:
                    serverPort = valueReader.decodeIntElement(desc, 1);
                    bits |= 2;
                    break;
                case 2:
                    userName = valueReader.decodeStringElement(desc, 2);
                    bits |= 4;
                    break;
                case 3:
                    passWord = valueReader.decodeStringElement(desc, 3);
                    bits |= 8;
                    break;
                case 4:
                    mtu = valueReader.decodeIntElement(desc, 4);
                    bits |= 16;
                    break;
                case 5:
                    salt = valueReader.decodeStringElement(desc, 5);
                    bits |= 32;
                    break;
                default:
                    // Any index outside 0 to 5 aborts decoding instead of skipping the element.
                    throw new UnknownFieldException(index);
            }
        }

        valueReader.endStructure(desc);
        // Required strings that were never read are still null here; the mask check in the
        // constructor throws before they are stored.
        return new IngressConfig(bits, serverName, serverPort, userName, passWord, mtu, salt);
    }

    static {
        IngressConfigSerializer serializer = new IngressConfigSerializer();
        instance = serializer;

        // The descriptor declares six elements, which must match the six addElement calls below
        // and the indices used in serialize and deserialize.
        PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor(
                "com.pelvafen.client.connection.srgroup.config.IngressConfig",
                serializer,
                6);

        desc.addElement("serverName", false);
        desc.addElement("serverPort", false);
        desc.addElement("userName", false);
        desc.addElement("passWord", false);
        // true marks mtu and salt as optional, so they correspond to mask bits 16 and 32 in
        // IngressConfig.
        desc.addElement("mtu", true);
        desc.addElement("salt", true);

        descriptor = desc;
    }
}
