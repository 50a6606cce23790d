package app.keepalive2;

public final class SRUpdateRefCompanion {
    /**
     * Returns the shared serializer instance.
     */
    public final a5.a_2 serializer() {
        return SRUpdateRefSerializer.INSTANCE;
    }
}
