package com.pelvafen.client.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import l3.h_2;

import s3.a_2;

public final class KeyManager {
    private byte[] passwordKey;
    private byte[] sessionKey;

    public final void clearKeys() {
        byte[] currentSessionKey = this.sessionKey;
        if (currentSessionKey != null) {
            Arrays.fill(currentSessionKey, 0, currentSessionKey.length, (byte) 0);
        }
        byte[] currentPasswordKey = this.passwordKey;
        if (currentPasswordKey != null) {
            Arrays.fill(currentPasswordKey, 0, currentPasswordKey.length, (byte) 0);
        }
        this.sessionKey = null;
        this.passwordKey = null;
    }

    public final byte[] generateSessionKey(String username, String password) throws NoSuchAlgorithmException {
        h_2.e("username", username);
        h_2.e("password", password);
        String str = username + password;
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] bytes = str.getBytes(a_2.b);
        h_2.d("getBytes(...)", bytes);
        byte[] digest = messageDigest.digest(bytes);
        this.sessionKey = digest;
        h_2.b(digest);
        return digest;
    }

    public final byte[] getSessionKey() {
        return this.sessionKey;
    }
}
