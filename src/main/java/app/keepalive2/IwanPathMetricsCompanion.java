/*
 * Returns the shared IwanPathMetricsSerializer instance from serializer().
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class IwanPathMetricsCompanion {
    public final KSerializer serializer() {
        return IwanPathMetricsSerializer.INSTANCE;
    }
}
