/*
 * Returns the shared SrEntryMetricTsSerializer instance as the serializer for SrEntryMetricTs.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class SrEntryMetricTsCompanion {
    public final KSerializer serializer() {
        return SrEntryMetricTsSerializer.INSTANCE;
    }
}
