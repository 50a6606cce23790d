/*
 * Hands out the single IwanActiveSerializer instance for IwanActive values.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class IwanActiveCompanion {
    public final KSerializer serializer() {
        return IwanActiveSerializer.INSTANCE;
    }
}
