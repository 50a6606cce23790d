/*
 * Returns the serializer held in ServerStatus.cachedSerializer, read through getValue and cast;
 * ServerInfo.fieldSerializers stores it at index 8.
 */
package app.server;

public final class ServerStatusCompanion {
    public final a5.a_2 serializer() {
        return (a5.a_2) ((t3.d_2) ServerStatus.cachedSerializer).getValue();
    }
}
