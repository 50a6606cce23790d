/*
 * Hands out the single ServerInfoSerializer instance used for ServerInfo.
 */
package app.server;

public final class ServerInfoCompanion {
    public final a5.a_2 serializer() {
        return ServerInfoSerializer.INSTANCE;
    }
}
