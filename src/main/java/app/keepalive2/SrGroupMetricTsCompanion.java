/*
 * Returns the shared SrGroupMetricTsSerializer instance for SrGroupMetricTs values.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class SrGroupMetricTsCompanion {
    public final KSerializer serializer() {
        return SrGroupMetricTsSerializer.INSTANCE;
    }
}
