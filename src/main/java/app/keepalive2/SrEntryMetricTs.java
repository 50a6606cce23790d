/*
 * Immutable entry holding an int id, a list named latencyUs whose items may be null, and an
 * optional SrFullPathMetricTs. The static child-serializer table supplies the list serializer at
 * slot 1; the other slots are null. The mask-taking constructor is the decoding path. It requires
 * id and the list, and it stores null for fullPath when that element is absent.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;

import java.util.List;

public final class SrEntryMetricTs {
    public static final SrEntryMetricTsCompanion Companion;
    public static final KSerializer[] $childSerializers;
    public final int id;
    public final List latencyUs;
    public final SrFullPathMetricTs fullPath;

    static {
        Companion = new SrEntryMetricTsCompanion();
        // Slot 1 is an ArrayList of nullable Int. Single samples can therefore be null, while the
        // list itself is still a required element.
        $childSerializers = new KSerializer[]{
                null,
                new ArrayListSerializer(BuiltinSerializersKt.getNullable(IntSerializer.INSTANCE)),
                null
        };
    }

    /**
     * Bits 0 and 1 (id and latencyUs) must both be set. Bit 2 decides whether fullPath is kept or
     * set to null.
     */
    public SrEntryMetricTs(final int n, final int id, final List latencyUs, final SrFullPathMetricTs fullPath) {
        if (0x3 != (n & 0x3)) {
            PluginExceptionsKt.throwMissingFieldException(n, 0x3, SrEntryMetricTsSerializer.descriptor);
            throw null;
        }
        this.id = id;
        this.latencyUs = latencyUs;
        if ((n & 0x4) == 0x0) {
            this.fullPath = null;
        }
        else {
            this.fullPath = fullPath;
        }
    }

    public SrEntryMetricTs(final int id, final List latencyUs, final SrFullPathMetricTs fullPath) {
        // Rejects a null list up front, because hashCode calls latencyUs.hashCode() without a null
        // guard.
        Intrinsics.checkNotNullParameter(latencyUs, "latencyUs");
        this.id = id;
        this.latencyUs = latencyUs;
        this.fullPath = fullPath;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SrEntryMetricTs)) {
            return false;
        }
        final SrEntryMetricTs srEntryMetricTs = (SrEntryMetricTs)o;
        return this.id == srEntryMetricTs.id && Intrinsics.areEqual(this.latencyUs, srEntryMetricTs.latencyUs) && Intrinsics.areEqual(this.fullPath, srEntryMetricTs.fullPath);
    }

    @Override
    public final int hashCode() {
        final int hashCode = Integer.hashCode(this.id);
        final int hashCode2 = this.latencyUs.hashCode();
        final SrFullPathMetricTs fullPath = this.fullPath;
        int hashCode3;
        if (fullPath == null) {
            hashCode3 = 0;
        }
        else {
            hashCode3 = fullPath.hashCode();
        }
        // Example: id 2, an empty list (hash 1) and no fullPath give (2*31+1)*31+0 = 1953.
        return ((hashCode * 0x1F + hashCode2) * 0x1F + hashCode3);
    }

    @Override
    public final String toString() {
        return "SrEntryMetricTs(id=" + this.id + ", latencyUs=" + this.latencyUs + ", fullPath=" + this.fullPath + ')';
    }
}
