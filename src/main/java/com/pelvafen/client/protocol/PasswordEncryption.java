/*
 * Produces a 16-byte encrypted form of a password. The AES-128 key is the MD5 of two fixed prefix
 * bytes followed by the UTF-8 username, and the password is encrypted as a single ECB block.
 */
package com.pelvafen.client.protocol;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

public final class PasswordEncryption {
    public static final PasswordEncryption INSTANCE = new PasswordEncryption();

    private PasswordEncryption() {
    }

    public final byte[] encryptPassword(String password, String username) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(username, "username");
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        Charset charset = Charsets.UTF_8;
        byte[] bytes = username.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        // Key is MD5(salt + username); salt placeholder
        messageDigest.update(new byte[]{0, 0});
        messageDigest.update(bytes);
        byte[] key = messageDigest.digest();
        byte[] passwordBytes = password.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(passwordBytes, "getBytes(...)");
        byte[] paddedPassword = new byte[32];
        // The password is zero-padded or cut to 32 bytes, but only the first 16 are encrypted, so
        // UTF-8 bytes beyond 16 do not change the result. For example, "secret" becomes 6 bytes
        // plus 10 zeros.
        System.arraycopy(passwordBytes, 0, paddedPassword, 0, Math.min(passwordBytes.length, 32));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // Mode 1 is Cipher.ENCRYPT_MODE. The 16-byte MD5 digest fits AES-128, and with NoPadding
        // the single 16-byte block encrypts to exactly 16 bytes.
        cipher.init(1, new SecretKeySpec(key, "AES"));
        byte[] block = Arrays.copyOf(paddedPassword, 16);
        Intrinsics.checkNotNullExpressionValue(block, "copyOf(...)");
        byte[] encrypted = cipher.doFinal(block);
        Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
        return encrypted;
    }
}
