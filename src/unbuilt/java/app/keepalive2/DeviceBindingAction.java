/*
 * Holds a required action string and an optional reason for serialization, with value equality
 * over both.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceBindingAction {
    public static final DeviceBindingActionCompanion Companion = new DeviceBindingActionCompanion();
    public final String action;
    public final String reason;

    // Used by deserialization: the action is required, the reason optional.
    public DeviceBindingAction(int seen, String action, String reason) {
        if (1 != (seen & 1)) {
            e5.p0_2.e(seen, 1, DeviceBindingActionSerializer.descriptor);
            throw null;
        }
        this.action = action;
        // An absent reason becomes null, so seen = 1 gives the decoded action with reason null.
        if ((seen & 2) == 0) {
            this.reason = null;
        } else {
            this.reason = reason;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceBindingAction)) {
            return false;
        }
        DeviceBindingAction other = (DeviceBindingAction) o;
        String otherAction = other.action;
        if (!Intrinsics.areEqual(this.action, otherAction)) {
            return false;
        }
        if (!Intrinsics.areEqual(reason, other.reason)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // action must be non-null here; a null reason adds 0, so the hash is then 31 * action
        // hash.
        int result = action.hashCode() * 31;
        String reason = this.reason;
        return result + (reason == null ? 0 : reason.hashCode());
    }

    @Override
    public final String toString() {
        return "DeviceBindingAction(action=" + action + ", reason=" + reason + ")";
    }
}
