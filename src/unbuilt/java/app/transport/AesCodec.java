/*
 * Encrypts and decrypts with AES using the session key held by a KeyManager; the key is fetched on
 * first use and cached together with its SecretKeySpec. Each thread reuses one Cipher from a
 * ThreadLocal and sets it up again on every call. Encryption zero-pads the input to whole 16-byte
 * blocks, and decryption returns that padded length, so callers must know the real size. Checked
 * exceptions are rethrown unchecked.
 */
package app.transport;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import protocol.PeerEncryption;

public final class AesCodec implements Encryptor {
    public final KeyManager keyManager;

    public byte[] sessionKey;

    public SecretKeySpec keySpec;

    public static final ThreadLocal<Cipher> cipherCache = new ThreadLocal<>();

    public AesCodec(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public final byte[] encrypt(byte[] data) {
        try {
            if (getSessionKey() == null) {
                throw new IllegalStateException("Session key not available for encryption");
            }

            // Empty input is returned as the same array, and the cipher is never touched.
            if (data.length == 0) {
                return data;
            }

            // Rounds up to the block size. For example, 20 bytes give (20 + 15) / 16 * 16 = 32,
            // with the last 12 bytes left as zero; 16 bytes stay 16.
            byte[] paddedData = new byte[(data.length + 15) / 16 * 16];
            System.arraycopy(data, 0, paddedData, 0, data.length);

            Cipher cipher = cipherCache.get();
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipherCache.set(cipher);
            }

            // Initialised on every call because the cached cipher may last have been used for
            // decryption.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(paddedData);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final byte[] decrypt(byte[] data) throws IllegalBlockSizeException {
        try {
            if (getSessionKey() == null) {
                throw new IllegalStateException("Session key not available for decryption");
            }

            if (data.length == 0) {
                return data;
            }

            if (data.length % 16 != 0) {
                throw new IllegalArgumentException("AES encrypted data length must be multiple of 16 bytes");
            }

            Cipher cipher = cipherCache.get();
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipherCache.set(cipher);
            }

            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(data);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Synchronized so that the key and keySpec are fetched only once. While KeyManager has no key,
     * this returns null and the next call asks again.
     */
    public final synchronized byte[] getSessionKey() {
        if (sessionKey == null) {
            sessionKey = keyManager.getSessionKey();
            if (sessionKey != null) {
                keySpec = new SecretKeySpec(sessionKey, "AES");
            }
        }
        return sessionKey;
    }

    @Override
    public final PeerEncryption getAlgorithm() {
        return PeerEncryption.AES;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
