package com.pelvafen.client.protocol;

import com.pelvafen.client.protocol.models.EncryptionMethod;

import l3.h_2;

public final class NoEncryption implements EncryptionService {
    @Override // com.pelvafen.client.protocol.EncryptionService
    public EncryptionMethod getMethod() {
        return EncryptionMethod.NONE;
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public byte[] decrypt(byte[] data) {
        h_2.e("data", data);
        return data;
    }

    @Override // com.pelvafen.client.protocol.EncryptionService
    public byte[] encrypt(byte[] data) {
        h_2.e("data", data);
        return data;
    }
}
