package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

/**
 * ConfigurationInvalidCreator outcome wrapping the TunnelRuntime that was obtained, compared by
 * that runtime.
 */
public final class SuccessResult extends ConfigurationInvalidCreator {
    public final TunnelRuntime runtime;

    public SuccessResult(TunnelRuntime tunnelRuntime) {
        this.runtime = tunnelRuntime;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SuccessResult)) {
            return false;
        }
        return Intrinsics.areEqual(this.runtime, ((SuccessResult) obj).runtime);
    }

    @Override
    public final int hashCode() {
        // Dereferences runtime, so hashCode needs a non-null one, while equals tolerates null
        // through Intrinsics.areEqual.
        return this.runtime.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Success(runtime=");
        sb.append(this.runtime);
        sb.append(")");
        return sb.toString();
    }
}
