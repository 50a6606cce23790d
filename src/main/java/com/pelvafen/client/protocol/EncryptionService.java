/*
 * Common contract for the interchangeable ciphers in this package: encrypt and decrypt byte arrays
 * and report which EncryptionMethod they implement. Only decrypt declares the checked JCA
 * exceptions.
 */
package com.pelvafen.client.protocol;

import com.pelvafen.client.protocol.models.EncryptionMethod;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface EncryptionService {
    byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    byte[] encrypt(byte[] data);

    EncryptionMethod getMethod();
}
