package app.keepalive2;

public final class SrPathMetricsCompanion {
    /**
     * Returns the shared serializer instance.
     */
    public final a5.a_2 serializer() {
        return SrPathMetricsSerializer.INSTANCE;
    }
}
