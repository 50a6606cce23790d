/*
 * Immutable record of three ints, serverId, latencyMs and latencyUs, created directly or by
 * IwanServerSerializer after decoding. The decoding constructor takes a bitmask of the elements
 * that were read. It requires serverId and latencyMs and sets latencyUs to 0 when it was absent.
 * equals, hashCode and toString all use the three fields in declaration order.
 */
package app.keepalive2;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class IwanServer {
    public static final IwanServerCompanion Companion;
    public final int serverId;
    public final int latencyMs;
    public final int latencyUs;

    static {
        Companion = new IwanServerCompanion();
    }

    /**
     * Bit 0 marks server_id, bit 1 latency_ms and bit 2 latency_us. For n = 0x3 the latencyUs
     * argument is ignored and 0 is stored. For n = 0x5, masking with 0x3 gives 0x1, so a
     * missing-field exception is raised.
     */
    public IwanServer(final int n, final int serverId, final int latencyMs, final int latencyUs) {
        if (0x3 != (n & 0x3)) {
            PluginExceptionsKt.throwMissingFieldException(n, 0x3, IwanServerSerializer.descriptor);
            // throwMissingFieldException always throws, so this line is never reached; it only
            // ends the path so the final fields count as definitely assigned.
            throw null;
        }
        this.serverId = serverId;
        this.latencyMs = latencyMs;
        if ((n & 0x4) == 0x0) {
            this.latencyUs = 0;
        }
        else {
            this.latencyUs = latencyUs;
        }
    }

    public IwanServer(final int serverId, final int latencyMs, final int latencyUs) {
        this.serverId = serverId;
        this.latencyMs = latencyMs;
        this.latencyUs = latencyUs;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IwanServer)) {
            return false;
        }
        final IwanServer iwanServer = (IwanServer)o;
        return this.serverId == iwanServer.serverId && this.latencyMs == iwanServer.latencyMs && this.latencyUs == iwanServer.latencyUs;
    }

    @Override
    public final int hashCode() {
        // Chains the field hashes with 31: for serverId 1, latencyMs 2 and latencyUs 3 this gives
        // (1*31+2)*31+3 = 1026.
        return Integer.hashCode(this.latencyUs) + (Integer.hashCode(this.serverId) * 0x1F + Integer.hashCode(this.latencyMs)) * 0x1F;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("IwanServer(serverId=");
        sb.append(this.serverId);
        sb.append(", latencyMs=");
        sb.append(this.latencyMs);
        sb.append(", latencyUs=");
        sb.append(this.latencyUs);
        sb.append(')');
        return sb.toString();
    }
}
