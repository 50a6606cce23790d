/*
 * Encrypts and decrypts byte arrays with AES in ECB mode, using the session key held by a
 * KeyManager. The key is fetched lazily on the first encrypt or decrypt and wrapped in a
 * SecretKeySpec that both directions reuse. Each thread keeps one Cipher, which is re-initialized
 * with this instance's key on every call. Encryption zero-pads to whole 16-byte blocks and
 * decryption returns the blocks as they are, so the padding bytes remain in the output.
 */
package com.pelvafen.client.protocol;

import com.pelvafen.client.protocol.models.EncryptionMethod;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;

public final class AESEncryption implements EncryptionService {
    private static final String AES_ALGORITHM = "AES";
    private static final int AES_BLOCK_SIZE = 16;
    private static final String AES_TRANSFORMATION = "AES/ECB/NoPadding";
    public static final Companion Companion = new Companion(null);
    /**
     * Static, so one Cipher per thread is shared by all instances. This works because every call
     * runs init with its own key and mode before doFinal, and a Cipher must not be used by two
     * threads at once.
     */
    private static final ThreadLocal<Cipher> threadLocalCipher = new ThreadLocal<>();
    private byte[] cachedSessionKey;
    private final KeyManager keyManager;
    private SecretKeySpec secretKey;

    public AESEncryption(KeyManager keyManager) {
        Intrinsics.checkNotNullParameter(keyManager, "keyManager");
        this.keyManager = keyManager;
    }

    /**
     * Synchronized so that concurrent first calls build the key only once. A null key from the
     * KeyManager is not remembered, so later calls ask again until one exists. After that, the
     * same array is kept for this object's lifetime.
     */
    private final synchronized byte[] getCachedSessionKey() {
        if (this.cachedSessionKey == null) {
            byte[] sessionKey = this.keyManager.getSessionKey();
            this.cachedSessionKey = sessionKey;
            if (sessionKey != null) {
                this.secretKey = new SecretKeySpec(sessionKey, AES_ALGORITHM);
            }
        }
        return this.cachedSessionKey;
    }

    private final Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        ThreadLocal<Cipher> threadLocal = threadLocalCipher;
        Cipher cipherOld = threadLocal.get();
        if (cipherOld == null) {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            threadLocal.set(cipher);
            cipherOld = cipher;
            Intrinsics.checkNotNullExpressionValue(cipherOld, "also(...)");
        }
        return cipherOld;
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(data, "data");
        if (getCachedSessionKey() == null) {
            throw new IllegalStateException("Session key not available for decryption");
        }
        // Empty input is returned as is and never reaches the cipher. Other lengths must be whole
        // blocks, because NoPadding cannot process a partial block.
        if (data.length == 0) {
            return data;
        }
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("AES encrypted data length must be multiple of 16 bytes");
        }
        Cipher cipher = getCipher();
        // Mode 2 is Cipher.DECRYPT_MODE. The trailing zero padding added by encrypt is not
        // removed.
        cipher.init(2, this.secretKey);
        byte[] bArrDoFinal = cipher.doFinal(data);
        Intrinsics.checkNotNullExpressionValue(bArrDoFinal, "doFinal(...)");
        return bArrDoFinal;
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public byte[] encrypt(byte[] data) {
        try {
            Intrinsics.checkNotNullParameter(data, "data");
            if (getCachedSessionKey() == null) {
                throw new IllegalStateException("Session key not available for encryption");
            }
            if (data.length == 0) {
                return data;
            }
            // Zero-pad up to a whole number of 16-byte blocks
            byte[] padded = new byte[(data.length + 15) / 16 * 16];
            // For 20 input bytes the buffer is (20 + 15) / 16 * 16 = 32 bytes, so bytes 20 to 31
            // stay zero and the ciphertext is 32 bytes.
            System.arraycopy(data, 0, padded, 0, data.length);
            Cipher cipher = getCipher();
            cipher.init(1, this.secretKey);
            byte[] encrypted = cipher.doFinal(padded);
            Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
            return encrypted;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public EncryptionMethod getMethod() {
        return EncryptionMethod.AES;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
