/*
 * Returns the one shared SRUpdateRefSerializer instance for SrUpdateRef values.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class SRUpdateRefCompanion {
    public final KSerializer serializer() {
        return SRUpdateRefSerializer.INSTANCE;
    }
}
