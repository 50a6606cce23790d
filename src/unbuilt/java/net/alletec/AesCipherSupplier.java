/*
 * Builds a new AES cipher in ECB mode without padding, using the key held by the given AesCipher.
 * The mode chooses encryption or decryption. As a Supplier it can feed a per-thread holder, so
 * that each thread gets its own Cipher instance.
 */
package net.alletec;

import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.keepalive.AesCipher;

public final class AesCipherSupplier implements Supplier {
    public final int mode;
    public final AesCipher keyHolder;

    public AesCipherSupplier(AesCipher keyHolder, int mode) {
        this.mode = mode;
        this.keyHolder = keyHolder;
    }

    @Override
    public final Object get() {
        try {
            // Mode 0 builds an encrypting cipher, any other mode a decrypting one.
            switch (mode) {
                case 0: {
                    // NoPadding means every input passed to this cipher must be whole 16-byte
                    // blocks.
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    // The key is cast to SecretKeySpec, so a key of any other type throws
                    // ClassCastException.
                    cipher.init(Cipher.ENCRYPT_MODE, (SecretKeySpec) keyHolder.key);
                    return cipher;
                }
                default: {
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, (SecretKeySpec) keyHolder.key);
                    return cipher;
                }
            }
        } catch (Throwable error) {
            // Any failure, such as an unknown algorithm or an invalid key, leaves get unchanged
            // and unwrapped.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions unchanged, since Supplier.get cannot declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
