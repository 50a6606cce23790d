/*
 * Holds one group of metric entries: an int id and a list sr, whose elements are encoded by
 * SrEntryMetricSerializer through the ArrayListSerializer at index 1 of childSerializers. The mask
 * constructor demands both fields, while the second constructor stores its arguments as given;
 * equals, hashCode and toString cover id and sr.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;

import java.util.ArrayList;
import java.util.List;

public final class SrGroupMetric {
    public static final SrGroupMetricCompanion Companion = new SrGroupMetricCompanion();
    /**
     * Indexed by element position: slot 0 (id) is null, and slot 1 holds the list serializer for
     * sr.
     */
    public static final KSerializer[] childSerializers = {null, new ArrayListSerializer(SrEntryMetricSerializer.INSTANCE)};
    public final int id;
    public final List sr;

    /**
     * seenFields uses bit 1 for id and bit 2 for sr. Example: a mask of 1 (sr absent) gives 1 & 3
     * = 1, not 3, so throwMissingFieldException is called with the expected mask 3.
     */
    public SrGroupMetric(int seenFields, int id, List sr) {
        // Both fields are required
        if (3 != (seenFields & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seenFields, 3, SrGroupMetricSerializer.descriptor);
            throw null;
        }
        this.id = id;
        this.sr = sr;
    }

    public SrGroupMetric(int id, ArrayList sr) {
        this.id = id;
        this.sr = sr;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SrGroupMetric)) {
            return false;
        }
        SrGroupMetric other = (SrGroupMetric) o;
        if (this.id != other.id) {
            return false;
        }
        if (!Intrinsics.areEqual(sr, other.sr)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Example: id 2 with an empty sr gives 2 * 31 = 62, plus an empty list's hash of 1, for
        // 63.
        int result = Integer.hashCode(id) * 31;
        return sr.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "SrGroupMetric(id=" + id + ", sr=" + sr + ")";
    }
}
