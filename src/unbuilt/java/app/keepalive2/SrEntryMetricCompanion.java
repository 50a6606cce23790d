package app.keepalive2;

/**
 * Returns the single SrEntryMetric serializer instance.
 */
public final class SrEntryMetricCompanion {
    public final a5.a_2 serializer() {
        return SrEntryMetricSerializer.INSTANCE;
    }
}
