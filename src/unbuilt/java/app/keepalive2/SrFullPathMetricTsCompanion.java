package app.keepalive2;

public final class SrFullPathMetricTsCompanion {
    /**
     * Returns the shared singleton serializer.
     */
    public final a5.a_2 serializer() {
        return SrFullPathMetricTsSerializer.INSTANCE;
    }
}
