/*
 * Holds five credential strings: access token, refresh token, app id, app secret and device id.
 * Both constructors shown put "" in place of any value that is missing.
 * AuthCredentialsSerializer.deserialize feeds the mask constructor. The no-argument constructor
 * gives the all-empty value that KeepaliveConfigFile uses when credentials are absent.
 */
package com.pelvafen.client.keepalive;

import kotlin.jvm.internal.Intrinsics;

/**
 * Authentication credentials carried in the keepalive configuration.
 */
public final class AuthCredentials {
    public static final AuthCredentialsCompanion Companion = new AuthCredentialsCompanion();
    public final String accessToken;
    public final String refreshToken;
    public final String appId;
    public final String appSecret;
    public final String deviceId;

    // Deserialization constructor: fields whose bit is missing in seenFields become ""
    public AuthCredentials(int seenFields, String accessToken, String refreshToken, String appId, String appSecret,
            String deviceId) {
        // Bits 1, 2, 4, 8 and 0x10 map to the five fields in declaration order. Example: mask 5
        // keeps accessToken and appId and sets the other three to "".
        if ((seenFields & 1) == 0) {
            this.accessToken = "";
        } else {
            this.accessToken = accessToken;
        }
        if ((seenFields & 2) == 0) {
            this.refreshToken = "";
        } else {
            this.refreshToken = refreshToken;
        }
        if ((seenFields & 4) == 0) {
            this.appId = "";
        } else {
            this.appId = appId;
        }
        if ((seenFields & 8) == 0) {
            this.appSecret = "";
        } else {
            this.appSecret = appSecret;
        }
        if ((seenFields & 0x10) == 0) {
            this.deviceId = "";
        } else {
            this.deviceId = deviceId;
        }
    }

    /**
     * Gives all-empty credentials. KeepaliveManager.loadConfig treats such a value as incomplete
     * and clears the endpoint.
     */
    public AuthCredentials() {
        this.accessToken = "";
        this.refreshToken = "";
        this.appId = "";
        this.appSecret = "";
        this.deviceId = "";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthCredentials)) {
            return false;
        }
        AuthCredentials other = (AuthCredentials) o;
        if (!Intrinsics.areEqual(accessToken, other.accessToken)) {
            return false;
        }
        if (!Intrinsics.areEqual(refreshToken, other.refreshToken)) {
            return false;
        }
        if (!Intrinsics.areEqual(appId, other.appId)) {
            return false;
        }
        if (!Intrinsics.areEqual(appSecret, other.appSecret)) {
            return false;
        }
        if (!Intrinsics.areEqual(deviceId, other.deviceId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Multiply-by-31 fold over the five strings in declaration order, so the same values in
        // different fields give different hashes.
        int result = accessToken.hashCode() * 31;
        result = (result + refreshToken.hashCode()) * 31;
        result = (result + appId.hashCode()) * 31;
        result = (result + appSecret.hashCode()) * 31;
        return deviceId.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The output contains all five values as stored, including accessToken and appSecret.
        return new StringBuilder("AuthCredentials(accessToken=").append(accessToken)
                .append(", refreshToken=").append(refreshToken).append(", appId=").append(appId)
                .append(", appSecret=").append(appSecret).append(", deviceId=").append(deviceId).append(")").toString();
    }
}
