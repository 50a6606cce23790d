package app.keepalive2;

public final class SrFullPathMetricCompanion {
    /**
     * Returns the shared singleton serializer.
     */
    public final a5.a_2 serializer() {
        return SrFullPathMetricSerializer.INSTANCE;
    }
}
