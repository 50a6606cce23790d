/*
 * Converts IwanServer to and from any kotlinx.serialization format through a fixed three-element
 * descriptor. serialize writes the elements in index order and may leave out a zero latency_us.
 * deserialize accepts the elements in any order and records each one in a presence bitmask. The
 * IwanServer decoding constructor then enforces the required fields and fills in the default. The
 * indices 0, 1 and 2 set up in the static block must match the ones used in both methods.
 */
package app.keepalive2;

import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import kotlinx.serialization.UnknownFieldException;

/**
 * KSerializer for IwanServer; server_id and latency_ms are required, latency_us is optional.
 */
public final class IwanServerSerializer implements GeneratedSerializer {
    public static final IwanServerSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        final IwanServerSerializer iwanServerSerializer = new IwanServerSerializer();
        INSTANCE = iwanServerSerializer;
        // Elements are added in index order, so server_id is 0, latency_ms is 1 and latency_us is
        // 2; the boolean marks the last one as optional.
        final PluginGeneratedSerialDescriptor ps = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.IwanServer", iwanServerSerializer, 3);
        ps.addElement("server_id", false);
        ps.addElement("latency_ms", false);
        ps.addElement("latency_us", true);
        descriptor = ps;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[] { IntSerializer.INSTANCE, IntSerializer.INSTANCE, IntSerializer.INSTANCE };
    }

    @Override
    public final void serialize(Encoder valueWriter2, Object o) {
        final IwanServer iwanServer = (IwanServer) o;
        Intrinsics.checkNotNullParameter(iwanServer, "value");
        final PluginGeneratedSerialDescriptor desc = IwanServerSerializer.descriptor;
        final CompositeEncoder beginStructure = valueWriter2.beginStructure(desc);
        beginStructure.encodeIntElement(desc, 0, iwanServer.serverId);
        beginStructure.encodeIntElement(desc, 1, iwanServer.latencyMs);
        // latency_us is skipped only when it equals the default 0 and the format does not ask for
        // defaults. The decoder then leaves bit 2 clear and the constructor restores 0, so the
        // value survives the round trip.
        if (beginStructure.shouldEncodeElementDefault(desc, 2) || iwanServer.latencyUs != 0) {
            beginStructure.encodeIntElement(desc, 2, iwanServer.latencyUs);
        }
        beginStructure.endStructure(desc);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return IwanServerSerializer.descriptor;
    }

    @Override
    public final Object deserialize(final Decoder valueHolder2) {
        final PluginGeneratedSerialDescriptor desc = IwanServerSerializer.descriptor;
        final CompositeDecoder beginStructure = valueHolder2.beginStructure(desc);
        int n = 0;
        int latencyUs = 0;
        int latencyMs = 0;
        int serverId = 0;
        boolean reading = true;
        while (reading) {
            // -1 is the end-of-structure marker. A repeated index overwrites the earlier value and
            // sets the same bit again.
            final int index = beginStructure.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            }
            else if (index != 0) {
                if (index != 1) {
                    if (index != 2) {
                        throw new UnknownFieldException(index);
                    }
                    latencyUs = beginStructure.decodeIntElement(desc, 2);
                    n |= 0x4;
                }
                else {
                    latencyMs = beginStructure.decodeIntElement(desc, 1);
                    n |= 0x2;
                }
            }
            else {
                serverId = beginStructure.decodeIntElement(desc, 0);
                n |= 0x1;
            }
        }
        beginStructure.endStructure(desc);
        // Example: input holding only server_id gives n = 0x1. That fails the 0x3 check in the
        // constructor and raises a missing-field exception.
        return new IwanServer(n, serverId, latencyMs, latencyUs);
    }
}
