/*
 * Holds a version string and an updated flag that default to "" and false, with value equality
 * over both.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;

public final class PostureConfigRef {
    public static final PostureConfigRefCompanion Companion = new PostureConfigRefCompanion();
    public final String version;
    public final boolean updated;

    // Used by deserialization: bits of seen mark the fields that were present.
    public PostureConfigRef(int seen, String version, boolean updated) {
        this.version = (seen & 1) == 0 ? "" : version;
        if ((seen & 2) == 0) {
            this.updated = false;
        } else {
            this.updated = updated;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PostureConfigRef)) {
            return false;
        }
        PostureConfigRef other = (PostureConfigRef) o;
        String otherVersion = other.version;
        if (!Intrinsics.areEqual(this.version, otherVersion)) {
            return false;
        }
        return updated == other.updated;
    }

    @Override
    public final int hashCode() {
        // version must be non-null here; the hash is 31 * version hash +
        // Boolean.hashCode(updated), which is 1231 for true and 1237 for false.
        int result = version.hashCode() * 31;
        return Boolean.hashCode(updated) + result;
    }

    @Override
    public final String toString() {
        return "PostureConfigRef(version=" + version + ", updated=" + updated + ")";
    }
}
