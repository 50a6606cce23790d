/*
 * Returns the shared IwanPathMetricsTsSerializer instance for IwanPathMetricsTs.
 */
package app.keepalive2;

public final class IwanPathMetricsTsCompanion {
    public final a5.a_2 serializer() {
        return IwanPathMetricsTsSerializer.INSTANCE;
    }
}
