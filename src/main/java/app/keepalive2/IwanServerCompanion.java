/*
 * Returns the shared IwanServerSerializer instance as the serializer for IwanServer.
 */
package app.keepalive2;

import kotlinx.serialization.KSerializer;

public final class IwanServerCompanion {
    public final KSerializer serializer() {
        return IwanServerSerializer.INSTANCE;
    }
}
