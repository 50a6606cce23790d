package app.keepalive2;

public final class AuthCredentialsCompanion {
    /**
     * Hands out the shared serializer singleton; no new instance per call.
     */
    public final a5.a_2 serializer() {
        return AuthCredentialsSerializer.INSTANCE;
    }
}
