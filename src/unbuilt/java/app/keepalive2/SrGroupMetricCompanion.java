package app.keepalive2;

public final class SrGroupMetricCompanion {
    /**
     * Returns the shared serializer instance for SrGroupMetric.
     */
    public final a5.a_2 serializer() {
        return SrGroupMetricSerializer.INSTANCE;
    }
}
