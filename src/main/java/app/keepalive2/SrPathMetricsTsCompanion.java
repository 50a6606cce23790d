/*
 * Hands out the shared SrPathMetricsTs serializer instance.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;


public final class SrPathMetricsTsCompanion {
    public final KSerializer serializer() {
        return SrPathMetricsTsSerializer.INSTANCE;
    }
}
