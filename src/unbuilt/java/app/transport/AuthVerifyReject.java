/*
 * Holds a rejected verification: a start offset, an echo value and the raw bytes of the error
 * message. equals and hashCode work field by field, and toString gives a readable form.
 */
package app.transport;

import java.util.Arrays;

import androidx.activity.h_2;

import kotlin.jvm.internal.Intrinsics;

import t3.n_2;

public final class AuthVerifyReject {
    public final int start;

    public final int echo;

    public final byte[] errorBytes;

    /**
     * Keeps the caller's array itself, so later writes to errMsg show through errorBytes.
     */
    public AuthVerifyReject(byte[] errMsg, int start, int echo) {
        this.start = start;
        this.echo = echo;
        this.errorBytes = errMsg;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AuthVerifyReject)) {
            return false;
        }
        AuthVerifyReject suffix = (AuthVerifyReject) other;
        if (this.start != suffix.start) {
            return false;
        }
        if (this.echo != suffix.echo) {
            return false;
        }

        if (!Intrinsics.areEqual(this.errorBytes, suffix.errorBytes)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds in start, then echo through h_2.d, then the content hash of the array; a null
        // array adds 0.
        int hash = Integer.hashCode(this.start) * 31;
        int combined = h_2.d(this.echo, hash, 31);
        byte[] bytes = this.errorBytes;
        return combined + (bytes == null ? 0 : Arrays.hashCode(bytes));
    }

    @Override
    public final String toString() {
        // echo is rendered through n_2.a, and the bytes appear as a list of decimal numbers.
        String echoText = n_2.a(this.echo);
        String errorText = Arrays.toString(this.errorBytes);
        return h_2.n(new StringBuilder("AuthVerifyRejectSuffix(start=").append(this.start).append(", echo=")
                .append(echoText).append(", errMsg="), errorText, ")");
    }
}
