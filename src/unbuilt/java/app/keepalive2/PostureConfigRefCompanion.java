/*
 * Returns the shared PostureConfigRefSerializer instance for PostureConfigRef values.
 */
package app.keepalive2;

public final class PostureConfigRefCompanion {
    public final a5.a_2 serializer() {
        return PostureConfigRefSerializer.INSTANCE;
    }
}
