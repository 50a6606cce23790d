/*
 * Holds two lists of nullable integers, rttUs and lossPct, and compares and hashes them by
 * content. One constructor checks a presence mask that comes from deserialization. The other
 * constructor null-checks both lists and takes them directly.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class SrFullPathMetricTs {
    public final List rttUs;
    public final List lossPct;
    /**
     * Has two entries, one for each list field, and each is a list serializer whose elements are
     * nullable Int.
     */
    public static final KSerializer[] $childSerializers = {new ArrayListSerializer(BuiltinSerializersKt.getNullable(IntSerializer.INSTANCE)), new ArrayListSerializer(BuiltinSerializersKt.getNullable(IntSerializer.INSTANCE))};
    public static final SrFullPathMetricTsCompanion Companion = new SrFullPathMetricTsCompanion();

    public SrFullPathMetricTs(int i, List rttUs, List lossPct) {
        // Both low mask bits must be set. A mask of 1 gives 1 & 3 = 1, which is not 3, so it
        // fails; a mask of 3 passes.
        if (3 != (i & 3)) {
            PluginExceptionsKt.throwMissingFieldException(i, 3, SrFullPathMetricTsSerializer.descriptor);
            // throwMissingFieldException always throws, so the constructor never finishes with a
            // field missing.
            throw null;
        }
        this.rttUs = rttUs;
        this.lossPct = lossPct;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrFullPathMetricTs)) {
            return false;
        }
        SrFullPathMetricTs srFullPathMetricTs = (SrFullPathMetricTs) obj;
        if (!Intrinsics.areEqual(this.rttUs, srFullPathMetricTs.rttUs)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lossPct, srFullPathMetricTs.lossPct)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The result is 31 times the rttUs hash plus the lossPct hash.
        return this.lossPct.hashCode() + (this.rttUs.hashCode() * 31);
    }

    public final String toString() {
        return "SrFullPathMetricTs(rttUs=" + this.rttUs + ", lossPct=" + this.lossPct + ")";
    }

    public SrFullPathMetricTs(List rttUs, List lossPct) {
        Intrinsics.checkNotNullParameter(rttUs, "rttUs");
        Intrinsics.checkNotNullParameter(lossPct, "lossPct");
        this.rttUs = rttUs;
        this.lossPct = lossPct;
    }
}
