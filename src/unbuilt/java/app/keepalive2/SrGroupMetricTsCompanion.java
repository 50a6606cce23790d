package app.keepalive2;

public final class SrGroupMetricTsCompanion {
    /**
     * Returns the shared serializer instance, not a new one.
     */
    public final a5.a_2 serializer() {
        return SrGroupMetricTsSerializer.INSTANCE;
    }
}
