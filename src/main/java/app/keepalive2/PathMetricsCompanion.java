/*
 * Returns the single PathMetricsSerializer instance used for PathMetrics values.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class PathMetricsCompanion {
    public final KSerializer serializer() {
        return PathMetricsSerializer.INSTANCE;
    }
}
