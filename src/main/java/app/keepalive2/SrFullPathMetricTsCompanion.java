/*
 * Returns the shared SrFullPathMetricTsSerializer instance as the serializer for
 * SrFullPathMetricTs.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class SrFullPathMetricTsCompanion {
    public final KSerializer serializer() {
        return SrFullPathMetricTsSerializer.INSTANCE;
    }
}
