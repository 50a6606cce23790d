package app.keepalive2;

import kotlinx.serialization.KSerializer;

/**
 * Hands out the single shared SrGroupMetricSerializer instance for SrGroupMetric values.
 */
public final class SrGroupMetricCompanion {
    public final KSerializer serializer() {
        return SrGroupMetricSerializer.INSTANCE;
    }
}
