package app.keepalive2;

public final class IwanActiveCompanion {
    /**
     * Returns the shared serializer for IwanActive.
     */
    public final a5.a_2 serializer() {
        return IwanActiveSerializer.INSTANCE;
    }
}
