package app.keepalive2;

public final class PathMetricsCompanion {
    /**
     * Returns the shared serializer for PathMetrics.
     */
    public final a5.a_2 serializer() {
        return PathMetricsSerializer.INSTANCE;
    }
}
