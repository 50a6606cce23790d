/*
 * Immutable reconnect notice that carries an optional reason and a required message, compared by
 * value.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class ReconnectRequiredEvent {
    public final String reason;
    public final String message;

    public ReconnectRequiredEvent(String reason, String message) {
        // Only message is rejected when null; reason is stored as given.
        Intrinsics.checkNotNullParameter(message, "message");
        this.reason = reason;
        this.message = message;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReconnectRequiredEvent)) {
            return false;
        }
        ReconnectRequiredEvent reconnectRequiredEvent = (ReconnectRequiredEvent) obj;
        // Intrinsics.areEqual treats two nulls as equal and otherwise delegates to equals.
        return Intrinsics.areEqual(this.reason, reconnectRequiredEvent.reason) && Intrinsics.areEqual(this.message, reconnectRequiredEvent.message);
    }

    public final int hashCode() {
        // Computes reason's hash times 31 plus message's hash, over the same two fields equals
        // compares.
        return this.message.hashCode() + (this.reason.hashCode() * 31);
    }

    public final String toString() {
        return "ReconnectRequiredEventForTest(reason=" + this.reason + ", message=" + this.message + ')';
    }
}
