/*
 * Immutable record of one authentication attempt: a success flag plus an optional session id,
 * token, error message, error code and latency, any of which may be null. The constructor lets
 * callers leave out optional values through a bitmask. equals, hashCode and toString all cover the
 * same six fields, so instances compare by value and can serve as map keys.
 */
package com.pelvafen.client.protocol;

import kotlin.jvm.internal.Intrinsics;


public final class AuthenticationResult {
    public final boolean success;

    public final Short sessionID;

    public final Integer token;

    public final String errorMessage;

    public final Integer errorCode;

    public final Integer latencyMs;

    // Each set bit in defaults makes the matching optional argument fall back to null.
    public AuthenticationResult(boolean success, Short sessionID, Integer token, String errorMessage, Integer errorCode, Integer latencyMs, int defaults) {
        // The parameters are overwritten before the fields are set, so a masked argument is
        // dropped even when it is non-null. Example: defaults 6 (bits 2 and 4) nulls sessionID and
        // token but keeps both error fields. Bit 1 is never tested, so success always comes from
        // its argument.
        sessionID = (defaults & 2) != 0 ? null : sessionID;
        token = (defaults & 4) != 0 ? null : token;
        errorMessage = (defaults & 8) != 0 ? null : errorMessage;
        errorCode = (defaults & 16) != 0 ? null : errorCode;
        latencyMs = (defaults & 32) != 0 ? null : latencyMs;
        this.success = success;
        this.sessionID = sessionID;
        this.token = token;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.latencyMs = latencyMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AuthenticationResult)) {
            return false;
        }
        AuthenticationResult result = (AuthenticationResult) other;
        // success is compared as a primitive, while the boxed fields use null-aware equality, so
        // two nulls count as a match.
        if (this.success != result.success) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionID, result.sessionID)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.token, result.token)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.errorMessage, result.errorMessage)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.errorCode, result.errorCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.latencyMs, result.latencyMs)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with a multiplier of 31 and counts null as 0, so
        // two results that are equal always hash alike.
        int hash = Boolean.hashCode(this.success) * 31;
        Short id = this.sessionID;
        int result = (hash + (id == null ? 0 : Short.hashCode(id))) * 31;
        Integer tokenValue = this.token;
        int result2 = (result + (tokenValue == null ? 0 : Integer.hashCode(tokenValue))) * 31;
        String message = this.errorMessage;
        int result3 = (result2 + (message == null ? 0 : message.hashCode())) * 31;
        Integer code = this.errorCode;
        int result4 = (result3 + (code == null ? 0 : code.hashCode())) * 31;
        Integer latency = this.latencyMs;
        return result4 + (latency != null ? latency.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "AuthenticationResult(success=" + this.success + ", sessionID=" + this.sessionID + ", token=" + this.token + ", errorMessage=" + this.errorMessage + ", errorCode=" + this.errorCode + ", latencyMs=" + this.latencyMs + ")";
    }
}
