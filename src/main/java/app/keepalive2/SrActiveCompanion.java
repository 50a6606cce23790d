/*
 * Returns the single SrActiveSerializer instance used for SrActive values.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class SrActiveCompanion {
    public final KSerializer serializer() {
        return SrActiveSerializer.INSTANCE;
    }
}
