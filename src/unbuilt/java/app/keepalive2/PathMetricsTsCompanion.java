/*
 * Returns the single shared PathMetricsTsSerializer instance, typed as a5.a_2.
 */
package app.keepalive2;

public final class PathMetricsTsCompanion {
    public final a5.a_2 serializer() {
        return PathMetricsTsSerializer.INSTANCE;
    }
}
