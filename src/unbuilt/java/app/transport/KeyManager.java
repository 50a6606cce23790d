/*
 * Derives a session key as the MD5 digest of the username followed by the password, encoded with
 * p4.a_2.b, and holds it until clear. Each call to deriveSessionKey replaces the key. Before the
 * first derivation and after clear, getSessionKey returns null.
 */
package app.transport;

import java.security.MessageDigest;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class KeyManager {
    private byte[] sessionKey;

    public final void deriveSessionKey(String username, String password) {
        try {
            Intrinsics.checkNotNullParameter(username, "username");
            Intrinsics.checkNotNullParameter(password, "password");

            String combined = username + password;
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            Intrinsics.checkNotNull(this.sessionKey = digest.digest(combined.getBytes(p4.a_2.b)));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the internal array itself, so anyone holding it sees the zero-fill that clear
     * performs.
     */
    public final byte[] getSessionKey() {
        return this.sessionKey;
    }

    public final void clear() {
        if (this.sessionKey != null) {
            byte[] key = this.sessionKey;
            Arrays.fill(key, 0, key.length, (byte) 0);
        }
        this.sessionKey = null;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
