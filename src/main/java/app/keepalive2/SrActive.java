/*
 * Pairs a group id with an sr id as an immutable value that is compared field by field.
 */
package app.keepalive2;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class SrActive {
    public static final SrActiveCompanion Companion = new SrActiveCompanion();
    public final int groupId;
    public final int srId;

    public SrActive(int groupId, int srId) {
        this.groupId = groupId;
        this.srId = srId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrActive)) {
            return false;
        }
        SrActive srActive = (SrActive) obj;
        return this.groupId == srActive.groupId && this.srId == srActive.srId;
    }

    @Override
    public final int hashCode() {
        // For example, groupId 2 and srId 5 hash to 2 * 31 + 5 = 67, because Integer.hashCode
        // returns the int itself.
        return (Integer.hashCode(this.groupId) * 31) + Integer.hashCode(this.srId);
    }

    @Override
    public final String toString() {
        return "SrActive(groupId=" + this.groupId + ", srId=" + this.srId + ")";
    }

    /**
     * For example, i = 1 gives 1 & 3 = 1, not 3. The helper then reports a missing field against
     * SrActiveSerializer.descriptor instead of the object being built.
     */
    public SrActive(int i, int groupId, int srId) {
        // Both fields are required; bits 0 and 1 mark them as present.
        if (3 != (i & 3)) {
            PluginExceptionsKt.throwMissingFieldException(i, 3, SrActiveSerializer.descriptor);
            throw null;
        }
        this.groupId = groupId;
        this.srId = srId;
    }
}
