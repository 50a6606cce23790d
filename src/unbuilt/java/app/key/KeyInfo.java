/*
 * Value object pairing a key's status and numeric id with its type and prefix strings, with
 * equals, hashCode and toString all built over those four fields.
 */
package app.key;

import java.util.Objects;

import status.KeyStatus;

public final class KeyInfo {
    public final KeyStatus status;
    public final int keyId;
    public final String keyType;
    public final String keyPrefix;

    public KeyInfo(KeyStatus status, int keyId, String keyType, String keyPrefix) {
        this.status = status;
        this.keyId = keyId;
        this.keyType = keyType;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof KeyInfo)) return false;
        KeyInfo info = (KeyInfo) other;

        // status is compared with !=, by reference, not through equals.
        if (status != info.status) return false;
        if (keyId != info.keyId) return false;
        // keyType and keyPrefix are dereferenced directly, so both must be non-null for equals to
        // reach its result.
        if (!keyType.equals(info.keyType)) return false;
        return keyPrefix.equals(info.keyPrefix);
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the four fields that equals compares, so equal keys get equal hashes.
        return Objects.hash(status, keyId, keyType, keyPrefix);
    }

    @Override
    public final String toString() {
        return "(status=" + status
                + ", keyId=" + keyId + ", keyType='" + keyType + "', keyPrefix='"
                + keyPrefix + "')";
    }

}
