package app.keepalive2;

/**
 * Returns the single shared KeepaliveRequestSerializer instance, typed as a5.a_2.
 */
public final class KeepaliveRequestCompanion {
    public final a5.a_2 serializer() {
        return KeepaliveRequestSerializer.INSTANCE;
    }
}
