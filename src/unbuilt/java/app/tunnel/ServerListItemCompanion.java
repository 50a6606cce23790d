/*
 * Gives access to the shared ServerListItemSerializer instance.
 */
package app.tunnel;

public final class ServerListItemCompanion {
    public final a5.a_2 serializer() {
        return ServerListItemSerializer.INSTANCE;
    }
}
