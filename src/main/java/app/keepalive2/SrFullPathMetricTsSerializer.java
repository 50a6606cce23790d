/*
 * Converts SrFullPathMetricTs to and from a two-element structure whose elements are both lists.
 * Both directions fetch the element serializers from SrFullPathMetricTs.$childSerializers instead
 * of naming them here. That table is the single place that decides the list types. Decoding
 * collects the elements in any order into a presence mask. It passes the mask and both lists to
 * the mask-taking constructor.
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
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import java.util.List;
import kotlinx.serialization.UnknownFieldException;

/**
 * KSerializer for SrFullPathMetricTs; both list fields are required.
 */
public final class SrFullPathMetricTsSerializer implements GeneratedSerializer {
    public static final SrFullPathMetricTsSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        final SrFullPathMetricTsSerializer sr = new SrFullPathMetricTsSerializer();
        INSTANCE = sr;
        final PluginGeneratedSerialDescriptor ps = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrFullPathMetricTs", sr, 2);
        // Index 0 is rtt_us and index 1 is loss_pct. Neither is optional, and serialize writes
        // both without any condition.
        ps.addElement("rtt_us", false);
        ps.addElement("loss_pct", false);
        descriptor = ps;
    }

    @Override
    public final KSerializer[] childSerializers() {
        final KSerializer[] $childSerializers = SrFullPathMetricTs.$childSerializers;
        // Returns the first two table entries in element order, so slot 0 serves rtt_us and slot 1
        // serves loss_pct.
        return new KSerializer[] {$childSerializers[0], $childSerializers[1]};
    }

    @Override
    public final void serialize(Encoder valueWriter2, Object o) {
        final SrFullPathMetricTs metric = (SrFullPathMetricTs) o;
        Intrinsics.checkNotNullParameter(metric, "value");
        final PluginGeneratedSerialDescriptor desc = SrFullPathMetricTsSerializer.descriptor;
        final CompositeEncoder beginStructure = valueWriter2.beginStructure(desc);
        final KSerializer[] $childSerializers = SrFullPathMetricTs.$childSerializers;
        // Each element is a whole list, so it goes through encodeSerializableElement with the
        // table serializer rather than an int helper.
        beginStructure.encodeSerializableElement(desc, 0, $childSerializers[0], metric.rttUs);
        beginStructure.encodeSerializableElement(desc, 1, $childSerializers[1], metric.lossPct);
        beginStructure.endStructure(desc);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return SrFullPathMetricTsSerializer.descriptor;
    }

    @Override
    public final Object deserialize(final Decoder valueHolder2) {
        final PluginGeneratedSerialDescriptor desc = SrFullPathMetricTsSerializer.descriptor;
        final CompositeDecoder beginStructure = valueHolder2.beginStructure(desc);
        final KSerializer[] $childSerializers = SrFullPathMetricTs.$childSerializers;
        boolean reading = true;
        int seen = 0;
        List rttUs = null;
        List lossPct = null;
        while (reading) {
            final int index = beginStructure.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            }
            else if (index != 0) {
                if (index != 1) {
                    throw new UnknownFieldException(index);
                }
                // The list decoded so far is passed back as the previous value. A repeated element
                // is therefore decoded with the earlier list in hand instead of starting from
                // null.
                lossPct = (List)beginStructure.decodeSerializableElement(desc, 1, $childSerializers[1], lossPct);
                seen |= 0x2;
            }
            else {
                rttUs = (List)beginStructure.decodeSerializableElement(desc, 0, $childSerializers[0], rttUs);
                seen |= 0x1;
            }
        }
        beginStructure.endStructure(desc);
        // A list that was never read stays null and its bit stays clear; for example, with only
        // rtt_us present, seen = 0x1.
        return new SrFullPathMetricTs(seen, rttUs, lossPct);
    }
}
