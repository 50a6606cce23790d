/*
 * Pass-through EncryptionService for method NONE. Both directions return the same array they
 * receive, without copying, and need no session key, so they work before any key exists.
 */
package com.pelvafen.client.protocol;

import com.pelvafen.client.protocol.models.EncryptionMethod;

import kotlin.jvm.internal.Intrinsics;

public final class NoEncryption implements EncryptionService {
    @Override // com.pelvafen.client.protocol.EncryptionService
    public EncryptionMethod getMethod() {
        return EncryptionMethod.NONE;
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public byte[] decrypt(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        return data;
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public byte[] encrypt(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        return data;
    }
}
