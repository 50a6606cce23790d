package net.evmevik;

import app.value.ValueHolder;
import app.value.ValueReader;

import core.Serializer;

import descriptors.Descriptor;

import encoding.StructEncoder;

import kotlinx.serialization.UnknownFieldException;

import runtime.Intrinsics;

import serial.GeneratedDescriptor;
import serial.IntCodec;
import serial.StringCodec;
import serial.StructSerializer;

public final class IngressConfigSerializer implements StructSerializer {
    public static final IngressConfigSerializer instance;
    public static final GeneratedDescriptor descriptor;

    @Override
    public final Serializer[] childSerializers() {
        Serializer[] serializers = new Serializer[6];
        StringCodec stringSerializer = StringCodec.instance;
        serializers[0] = stringSerializer;
        IntCodec intSerializer = IntCodec.instance;
        serializers[1] = intSerializer;
        serializers[2] = stringSerializer;
        serializers[3] = stringSerializer;
        serializers[4] = intSerializer;
        serializers[5] = stringSerializer;
        return serializers;
    }

    @Override
    public final void serialize(StructEncoder encoder, Object obj) {
        IngressConfig ingressConfig = (IngressConfig) obj;
        Intrinsics.checkNotNullParameter(ingressConfig, "value");
        GeneratedDescriptor desc = descriptor;
        StructEncoder output = encoder.begin(desc);

        output.encodeString(desc, 0, ingressConfig.serverName);
        output.encodeInt(1, ingressConfig.serverPort, desc);
        output.encodeString(desc, 2, ingressConfig.userName);
        output.encodeString(desc, 3, ingressConfig.passWord);

        // optional fields are written only when set or when defaults are requested
        boolean shouldEncodeMtu = output.shouldEncodeDefaults(desc);
        int mtu = ingressConfig.mtu;
        if (shouldEncodeMtu || mtu != 0) {
            output.encodeInt(4, mtu, desc);
        }

        boolean shouldEncodeSalt = output.shouldEncodeDefaults(desc);
        String salt = ingressConfig.salt;
        if (shouldEncodeSalt || !Intrinsics.areEqual(salt, "")) {
            output.encodeString(desc, 5, salt);
        }

        output.end(desc);
    }

    @Override
    public final Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final Object deserialize(ValueHolder valueHolder) {
        GeneratedDescriptor desc = descriptor;
        ValueReader valueReader = valueHolder.getField(desc);

        int bits = 0;
        int serverPort = 0;
        int mtu = 0;
        String serverName = null;
        String userName = null;
        String passWord = null;
        String salt = null;

        boolean keepReading = true;
        while (keepReading) {
            int index = valueReader.readSize(desc);
            switch (index) {
                case -1:
                    keepReading = false;
                    break;
                case 0:
                    serverName = valueReader.readString(desc, 0);
                    bits |= 1;
                    break;
                case 1:
                    serverPort = valueReader.readInt(desc, 1);
                    bits |= 2;
                    break;
                case 2:
                    userName = valueReader.readString(desc, 2);
                    bits |= 4;
                    break;
                case 3:
                    passWord = valueReader.readString(desc, 3);
                    bits |= 8;
                    break;
                case 4:
                    mtu = valueReader.readInt(desc, 4);
                    bits |= 16;
                    break;
                case 5:
                    salt = valueReader.readString(desc, 5);
                    bits |= 32;
                    break;
                default:
                    throw new UnknownFieldException(index);
            }
        }

        valueReader.reset(desc);
        return new IngressConfig(bits, serverName, serverPort, userName, passWord, mtu, salt);
    }

    static {
        IngressConfigSerializer serializer = new IngressConfigSerializer();
        instance = serializer;

        GeneratedDescriptor desc = new GeneratedDescriptor(
                "com.pelvafen.client.connection.srgroup.config.IngressConfig",
                serializer,
                6);

        desc.addElement("serverName", false);
        desc.addElement("serverPort", false);
        desc.addElement("userName", false);
        desc.addElement("passWord", false);
        desc.addElement("mtu", true);
        desc.addElement("salt", true);

        descriptor = desc;
    }
}
