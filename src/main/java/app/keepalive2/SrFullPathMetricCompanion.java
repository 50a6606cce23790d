/*
 * Returns the shared SrFullPathMetricSerializer instance as the serializer for SrFullPathMetric.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class SrFullPathMetricCompanion {
    public final KSerializer serializer() {
        return SrFullPathMetricSerializer.INSTANCE;
    }
}
