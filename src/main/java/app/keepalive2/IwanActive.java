/*
 * Serializable value naming the active IWAN server by its serverId, used as the active field of
 * IwanPathMetrics and IwanPathMetricsTs. A plain constructor builds it directly, and a seen0-mask
 * constructor serves deserialization. Equality, hash and text form depend only on serverId.
 */
package app.keepalive2;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class IwanActive {
    public static final IwanActiveCompanion Companion = new IwanActiveCompanion();
    public final int serverId;

    public IwanActive(int seen0, int serverId) {
        // Bit 0 of seen0 must be set because serverId is required; for example, seen0 = 0 fails
        // the test. The kotlinx.serialization helper then throws MissingFieldException, and the
        // throw null only shows javac that the final field is never left unassigned.
        if (1 != (seen0 & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seen0, 1, IwanActiveSerializer.descriptor);
            throw null;
        }
        this.serverId = serverId;
    }

    public IwanActive(int serverId) {
        this.serverId = serverId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IwanActive)) {
            return false;
        }
        IwanActive other = (IwanActive) obj;
        return this.serverId == other.serverId;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.serverId);
    }

    @Override
    public final String toString() {
        return "IwanActive(serverId=" + this.serverId + ")";
    }
}
