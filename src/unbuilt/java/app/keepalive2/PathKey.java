/*
 * Immutable key that names a path by kind, server id, group id and sr id. Equality covers all four
 * fields, so the key can index hash maps and sets.
 */
package app.keepalive2;

import androidx.activity.h_2;

public final class PathKey {
    public final PathKind kind;
    public final int serverId;
    public final int groupId;
    public final int srId;

    public PathKey(PathKind kind, int serverId, int groupId, int srId) {
        this.kind = kind;
        this.serverId = serverId;
        this.groupId = groupId;
        this.srId = srId;
    }

    public final String toString() {
        return "PathKey(kind=" + kind + ", serverId=" + serverId + ", groupId=" + groupId + ", srId=" + srId + ")";
    }

    public final int hashCode() {
        // hashCode mixes in the same four fields that equals compares. Changing one method without
        // the other would break hash-based lookups.
        int hashCode = kind.hashCode() * 31;
        int combined = h_2.d(groupId, h_2.d(serverId, hashCode, 31), 31);
        return Integer.hashCode(srId) + combined;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PathKey)) {
            return false;
        }
        PathKey that = (PathKey) other;
        if (this.kind != that.kind) {
            return false;
        }
        if (this.serverId != that.serverId) {
            return false;
        }
        if (this.groupId != that.groupId) {
            return false;
        }
        return this.srId == that.srId;
    }
}
