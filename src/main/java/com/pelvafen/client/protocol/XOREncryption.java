/*
 * XORs data with the first 8 bytes of the KeyManager session key, repeated over the input.
 * Applying it twice restores the input, so decrypt simply calls encrypt.
 */
package com.pelvafen.client.protocol;

import com.pelvafen.client.protocol.models.EncryptionMethod;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class XOREncryption implements EncryptionService {
    private byte[] cachedSessionKey;
    private final KeyManager keyManager;

    public XOREncryption(KeyManager keyManager) {
        Intrinsics.checkNotNullParameter(keyManager, "keyManager");
        this.keyManager = keyManager;
    }

    /**
     * A null key is not cached, so later calls ask the KeyManager again. Once found, the same
     * array is reused for this object's lifetime.
     */
    private final byte[] getCachedSessionKey() {
        if (this.cachedSessionKey == null) {
            this.cachedSessionKey = this.keyManager.getSessionKey();
        }
        return this.cachedSessionKey;
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public byte[] decrypt(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        return encrypt(data);
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public byte[] encrypt(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        byte[] key = getCachedSessionKey();
        if (key == null) {
            throw new IllegalStateException("Session key not available for encryption");
        }
        if (data.length == 0) {
            return data;
        }
        // Works on a copy, leaving the caller's array untouched. The key must hold at least 8
        // bytes or indexing fails.
        byte[] result = Arrays.copyOf(data, data.length);
        Intrinsics.checkNotNullExpressionValue(result, "copyOf(...)");
        int length = result.length;
        for (int i = 0; i < length; i++) {
            // Byte 9 is XORed with key[1], since 9 % 8 = 1.
            result[i] = (byte) ((key[i % 8] ^ result[i]) & 255);
        }
        return result;
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public EncryptionMethod getMethod() {
        return EncryptionMethod.XOR;
    }
}
