/*
 * Returns the shared KeepaliveEndpointSerializer instance for KeepaliveEndpoint values.
 */
package app.keepalive2;

public final class KeepaliveEndpointCompanion {
    public final a5.a_2 serializer() {
        return KeepaliveEndpointSerializer.INSTANCE;
    }
}
