package app.keepalive2;

/**
 * Returns the single shared IwanServerTsSerializer instance, typed as a5.a_2.
 */
public final class IwanServerTsCompanion {
    public final a5.a_2 serializer() {
        return IwanServerTsSerializer.INSTANCE;
    }
}
