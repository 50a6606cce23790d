/*
 * Converts SrFullPathMetric to and from a three-element structure of ints. serialize always writes
 * rtt_ms and loss_pct, and writes rtt_us only when it is non-zero or the format wants defaults.
 * deserialize reads the elements in any order and builds a presence mask. It hands that mask to
 * the SrFullPathMetric decoding constructor, which checks the required fields and defaults rtt_us
 * to 0.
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
 * KSerializer for SrFullPathMetric; rtt_ms and loss_pct are required, rtt_us is optional.
 */
public final class SrFullPathMetricSerializer implements GeneratedSerializer {
    public static final SrFullPathMetricSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        final SrFullPathMetricSerializer sr = new SrFullPathMetricSerializer();
        INSTANCE = sr;
        // Element order fixes the indices: rtt_ms is 0, rtt_us is 1 and loss_pct is 2. Only rtt_us
        // is optional, which is why the decoding constructor tests against mask 0x5.
        final PluginGeneratedSerialDescriptor ps = new PluginGeneratedSerialDescriptor("com.pelvafen.client.keepalive.SrFullPathMetric", sr, 3);
        ps.addElement("rtt_ms", false);
        ps.addElement("rtt_us", true);
        ps.addElement("loss_pct", false);
        descriptor = ps;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[] { IntSerializer.INSTANCE, IntSerializer.INSTANCE, IntSerializer.INSTANCE };
    }

    @Override
    public final void serialize(Encoder valueWriter2, Object o) {
        final SrFullPathMetric srFullPathMetric = (SrFullPathMetric) o;
        Intrinsics.checkNotNullParameter(srFullPathMetric, "value");
        final PluginGeneratedSerialDescriptor desc = SrFullPathMetricSerializer.descriptor;
        final CompositeEncoder beginStructure = valueWriter2.beginStructure(desc);
        final int rttMs = srFullPathMetric.rttMs;
        beginStructure.encodeIntElement(desc, 0, rttMs);
        // rtt_us is left out only when it is 0 and the format does not ask for defaults. loss_pct
        // is still written at index 2, so leaving out index 1 does not shift any later index.
        if (beginStructure.shouldEncodeElementDefault(desc, 1) || srFullPathMetric.rttUs != 0) {
            beginStructure.encodeIntElement(desc, 1, srFullPathMetric.rttUs);
        }
        beginStructure.encodeIntElement(desc, 2, srFullPathMetric.lossPct);
        beginStructure.endStructure(desc);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return SrFullPathMetricSerializer.descriptor;
    }

    @Override
    public final Object deserialize(final Decoder valueHolder2) {
        final PluginGeneratedSerialDescriptor desc = SrFullPathMetricSerializer.descriptor;
        final CompositeDecoder beginStructure = valueHolder2.beginStructure(desc);
        int n = 0;
        int lossPct = 0;
        int rttUs = 0;
        int rttMs = 0;
        boolean reading = true;
        while (reading) {
            // Elements may arrive in any order. -1 ends the loop, and any index outside 0 to 2
            // raises UnknownFieldException.
            final int index = beginStructure.decodeElementIndex(desc);
            if (index == -1) {
                reading = false;
            }
            else if (index != 0) {
                if (index != 1) {
                    if (index != 2) {
                        throw new UnknownFieldException(index);
                    }
                    lossPct = beginStructure.decodeIntElement(desc, 2);
                    n |= 0x4;
                }
                else {
                    rttUs = beginStructure.decodeIntElement(desc, 1);
                    n |= 0x2;
                }
            }
            else {
                rttMs = beginStructure.decodeIntElement(desc, 0);
                n |= 0x1;
            }
        }
        beginStructure.endStructure(desc);
        // Example: rtt_ms and loss_pct present give n = 0x5, which passes, and rttUs stays 0. With
        // loss_pct missing, n = 0x3 and the constructor throws.
        return new SrFullPathMetric(n, rttMs, rttUs, lossPct);
    }
}
