/*
 * Returns the shared SrEntryMetricSerializer instance from serializer().
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class SrEntryMetricCompanion {
    public final KSerializer serializer() {
        return SrEntryMetricSerializer.INSTANCE;
    }
}
