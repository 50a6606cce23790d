/*
 * Returns the serializer held in ConnectionModeType.cachedSerializer, read through getValue and
 * cast.
 */
package app.server;

public final class ConnectionModeCompanion {
    public final a5.a_2 serializer() {
        return (a5.a_2) ((t3.d_2) ConnectionModeType.cachedSerializer).getValue();
    }
}
