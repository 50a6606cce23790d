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

import l3.h_2;

import s3.a_2;

public final class PasswordEncryption {
    public static final PasswordEncryption INSTANCE = new PasswordEncryption();

    private PasswordEncryption() {
    }

    public final byte[] encryptPassword(String password, String username) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        h_2.e("password", password);
        h_2.e("username", username);
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        Charset charset = a_2.b;
        byte[] bytes = username.getBytes(charset);
        h_2.d("getBytes(...)", bytes);
        // Key is MD5(salt + username); salt placeholder
        messageDigest.update(new byte[]{0, 0});
        messageDigest.update(bytes);
        byte[] key = messageDigest.digest();
        byte[] passwordBytes = password.getBytes(charset);
        h_2.d("getBytes(...)", passwordBytes);
        byte[] paddedPassword = new byte[32];
        System.arraycopy(passwordBytes, 0, paddedPassword, 0, Math.min(passwordBytes.length, 32));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(1, new SecretKeySpec(key, "AES"));
        byte[] block = Arrays.copyOf(paddedPassword, 16);
        h_2.d("copyOf(...)", block);
        byte[] encrypted = cipher.doFinal(block);
        h_2.d("doFinal(...)", encrypted);
        return encrypted;
    }
}
