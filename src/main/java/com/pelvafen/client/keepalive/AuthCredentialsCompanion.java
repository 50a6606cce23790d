/*
 * Returns the shared AuthCredentialsSerializer instance for AuthCredentials values.
 */
package com.pelvafen.client.keepalive;

import kotlinx.serialization.KSerializer;

public final class AuthCredentialsCompanion {
    public final KSerializer<AuthCredentials> serializer() {
        return AuthCredentialsSerializer.INSTANCE;
    }
}
