/*
 * Holds an int id and a list of entry metrics that kotlinx.serialization reads and writes, with
 * value equality over both fields.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SrGroupMetricTs {
    public static final SrGroupMetricTsCompanion Companion = new SrGroupMetricTsCompanion();
    /**
     * Index 0 is null because the int id needs no object serializer; index 1 wraps
     * SrEntryMetricTsSerializer in a list serializer.
     */
    public static final KSerializer[] childSerializers = {null, new ArrayListSerializer(SrEntryMetricTsSerializer.INSTANCE)};
    public final int id;
    public final List sr;

    // Used by deserialization: both fields are required.
    public SrGroupMetricTs(int seen, int id, List sr) {
        if (3 != (seen & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 3, SrGroupMetricTsSerializer.descriptor);
            throw null;
        }
        this.id = id;
        this.sr = sr;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SrGroupMetricTs)) {
            return false;
        }
        SrGroupMetricTs other = (SrGroupMetricTs) o;
        int otherId = other.id;
        if (this.id != otherId) {
            return false;
        }
        if (!Intrinsics.areEqual(sr, other.sr)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // sr must be non-null here; the hash is 31 * id + sr.hashCode().
        int result = Integer.hashCode(id) * 31;
        return sr.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "SrGroupMetricTs(id=" + id + ", sr=" + sr + ")";
    }

    /**
     * Direct constructor with no presence check.
     */
    public SrGroupMetricTs(int id, ArrayList sr) {
        this.id = id;
        this.sr = sr;
    }
}
