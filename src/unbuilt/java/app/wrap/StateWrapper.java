/*
 * Holds an AuthCallHandler together with a ConfigDecryptor built here with the argument 8, both as
 * final fields of this NetworkUnavailableCreator.
 */
package app.wrap;

import app.keepalive.ConfigDecryptor;

import app.layout.AuthCallHandler;
import app.layout.NetworkUnavailableCreator;

public final class StateWrapper implements NetworkUnavailableCreator {
    public final AuthCallHandler stateSource;
    public final ConfigDecryptor buffer;

    public StateWrapper(AuthCallHandler authCallHandler) {
        ConfigDecryptor configDecryptor = new ConfigDecryptor(8);
        this.stateSource = authCallHandler;
        this.buffer = configDecryptor;
    }
}
