package app.keepalive2;

public final class SrActiveCompanion {
    /**
     * Returns the shared serializer for SrActive.
     */
    public final a5.a_2 serializer() {
        return SrActiveSerializer.INSTANCE;
    }
}
