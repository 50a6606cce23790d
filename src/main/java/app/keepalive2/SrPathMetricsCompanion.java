/*
 * Returns the shared SrPathMetricsSerializer instance for SrPathMetrics values.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class SrPathMetricsCompanion {
    public final KSerializer serializer() {
        return SrPathMetricsSerializer.INSTANCE;
    }
}
