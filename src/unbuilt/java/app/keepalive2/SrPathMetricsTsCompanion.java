package app.keepalive2;

import codec.Serializer;

/**
 * Entry point giving the shared SrPathMetricsTs serializer instance.
 */
public final class SrPathMetricsTsCompanion {
    public final Serializer serializer() {
        return SrPathMetricsTsSerializer.INSTANCE;
    }
}
