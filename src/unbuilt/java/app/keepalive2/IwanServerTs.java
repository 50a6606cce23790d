/*
 * Holds one server's int id with a list named latencyUs and gives them value equality. A second
 * constructor, used for deserialization, checks a mask to confirm both fields arrived.
 */
package app.keepalive2;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class IwanServerTs {
    public final int serverId;
    public final List latencyUs;
    /**
     * Only entry 1 holds a serializer; entry 0 is null.
     */
    public static final a5.a_2[] childSerializers = {null, new e5.c_2(a.a_2.I0(e5.e0_2.a))};
    public static final IwanServerTsCompanion Companion = new IwanServerTsCompanion();

    public IwanServerTs(int i, int serverId, List latencyUs) {
        // Both low bits must be set. A mask of 2 gives 2 & 3 = 2, which is not 3, so it takes the
        // error path. That path ends in an exception, at the latest on the throw null that
        // follows.
        if (3 != (i & 3)) {
            e5.p0_2.e(i, 3, IwanServerTsSerializer.descriptor);
            throw null;
        }
        this.serverId = serverId;
        this.latencyUs = latencyUs;
    }

    public IwanServerTs(int serverId, List latencyUs) {
        Intrinsics.checkNotNullParameter(latencyUs, "latencyUs");
        this.serverId = serverId;
        this.latencyUs = latencyUs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IwanServerTs)) {
            return false;
        }
        IwanServerTs iwanServerTs = (IwanServerTs) obj;
        if (this.serverId != iwanServerTs.serverId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.latencyUs, iwanServerTs.latencyUs)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.latencyUs.hashCode() + (Integer.hashCode(this.serverId) * 31);
    }

    public final String toString() {
        return "IwanServerTs(serverId=" + this.serverId + ", latencyUs=" + this.latencyUs + ")";
    }
}
