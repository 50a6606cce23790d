/*
 * Holds the session key, derived as the MD5 of the UTF-8 username followed by the password, and
 * wipes key material on demand. getSessionKey hands out the internal array itself, so encryption
 * services that cache it see the same bytes.
 */
package com.pelvafen.client.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

public final class KeyManager {
    private byte[] passwordKey;
    private byte[] sessionKey;

    /**
     * Overwrites both arrays with zeros before dropping them, so holders of the returned array no
     * longer see the key bytes. Null fields are skipped.
     */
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

    /**
     * Replaces any earlier session key. The 16-byte digest serves as an AES-128 key.
     */
    public final byte[] generateSessionKey(String username, String password) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        String str = username + password;
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] digest = messageDigest.digest(bytes);
        this.sessionKey = digest;
        Intrinsics.checkNotNull(digest);
        return digest;
    }

    public final byte[] getSessionKey() {
        return this.sessionKey;
    }
}
