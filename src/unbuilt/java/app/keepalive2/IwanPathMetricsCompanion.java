package app.keepalive2;

/**
 * Returns the single IwanPathMetrics serializer instance.
 */
public final class IwanPathMetricsCompanion {
    public final a5.a_2 serializer() {
        return IwanPathMetricsSerializer.INSTANCE;
    }
}
