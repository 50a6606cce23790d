/*
 * Holds the parts of a keepalive reply: a timestamp string, a PostureAck, a PostureConfigRef, a
 * DeviceBindingAction and an SrUpdateRef. Equality and hashing cover all five fields. Null is
 * allowed in each of them except the timestamp, whose hash is taken directly. One constructor
 * rebuilds a decoded reply from a presence mask, and the other stores given values.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;

public final class KeepaliveResponse {
    public static final KeepaliveResponseCompanion Companion = new KeepaliveResponseCompanion();
    public final String timestamp;
    public final PostureAck postureAck;
    public final PostureConfigRef posture;
    public final DeviceBindingAction deviceBinding;
    public final SrUpdateRef srUpdate;

    // Used by deserialization: bits of seen mark the fields that were present; srUpdate is never read.
    public KeepaliveResponse(int seen, String timestamp, PostureAck postureAck, PostureConfigRef posture,
            DeviceBindingAction deviceBinding) {
        // Bits 1, 2, 4 and 8 of seen stand for timestamp, postureAck, posture and deviceBinding;
        // seen = 5 keeps timestamp and posture and leaves postureAck and deviceBinding null. A
        // missing timestamp becomes "".
        this.timestamp = (seen & 1) == 0 ? "" : timestamp;
        if ((seen & 2) == 0) {
            this.postureAck = null;
        } else {
            this.postureAck = postureAck;
        }
        if ((seen & 4) == 0) {
            this.posture = null;
        } else {
            this.posture = posture;
        }
        if ((seen & 8) == 0) {
            this.deviceBinding = null;
        } else {
            this.deviceBinding = deviceBinding;
        }
        srUpdate = null;
    }

    /**
     * Fields are compared in declaration order with Intrinsics.areEqual, which treats two nulls as
     * equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeepaliveResponse)) {
            return false;
        }
        KeepaliveResponse other = (KeepaliveResponse) o;
        String otherTimestamp = other.timestamp;
        if (!Intrinsics.areEqual(this.timestamp, otherTimestamp)) {
            return false;
        }
        if (!Intrinsics.areEqual(postureAck, other.postureAck)) {
            return false;
        }
        if (!Intrinsics.areEqual(posture, other.posture)) {
            return false;
        }
        if (!Intrinsics.areEqual(deviceBinding, other.deviceBinding)) {
            return false;
        }
        if (!Intrinsics.areEqual(srUpdate, other.srUpdate)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 before adding the next field's hash, and a null field adds 0;
        // timestamp must be non-null.
        int result = timestamp.hashCode() * 31;
        PostureAck postureAck = this.postureAck;
        int result1 = (result + (postureAck == null ? 0 : postureAck.hashCode())) * 31;
        PostureConfigRef posture = this.posture;
        int result2 = (result1 + (posture == null ? 0 : posture.hashCode())) * 31;
        DeviceBindingAction deviceBinding = this.deviceBinding;
        int result3 = (result2 + (deviceBinding == null ? 0 : deviceBinding.hashCode())) * 31;
        SrUpdateRef srUpdate = this.srUpdate;
        return result3 + (srUpdate != null ? srUpdate.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "KeepaliveResponse(timestamp=" + timestamp + ", postureAck=" + postureAck + ", posture=" + posture
                + ", deviceBinding=" + deviceBinding + ", srUpdate=" + srUpdate + ")";
    }

    /**
     * Stores all five values as given, with no defaulting.
     */
    public KeepaliveResponse(String timestamp, PostureAck postureAck, PostureConfigRef posture,
            DeviceBindingAction deviceBinding, SrUpdateRef srUpdate) {
        this.timestamp = timestamp;
        this.postureAck = postureAck;
        this.posture = posture;
        this.deviceBinding = deviceBinding;
        this.srUpdate = srUpdate;
    }
}
