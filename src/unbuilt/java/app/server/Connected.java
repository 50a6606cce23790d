/*
 * Immutable connection state for an established tunnel, holding the mode, the connect timestamp,
 * the tunnel address and an optional latency. Equality, hashing and toString cover all four
 * fields, and writeToParcel flattens them in a fixed order.
 */
package app.server;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import parcel.ParcelableCreator;

public final class Connected extends VpnConnectionState {
    public static final Parcelable.Creator<Connected> CREATOR = new ParcelableCreator(18);
    public final long connectedAt;
    /**
     * Null when no latency is known; the parcel form then carries only a 0 flag for it.
     */
    public final Integer latencyMs;
    public final ConnectionMode mode;
    public final String tunnelIP;

    /**
     * mode and tunnelIP are rejected when null; latencyMs may be null.
     */
    public Connected(ConnectionMode mode, long connectedAt, String tunnelIP, Integer latencyMs) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(tunnelIP, "tunnelIP");
        this.mode = mode;
        this.connectedAt = connectedAt;
        this.tunnelIP = tunnelIP;
        this.latencyMs = latencyMs;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final ConnectionMode getMode() {
        return this.mode;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31; a null latency contributes 0
        // to the last step.
        int result = this.mode.hashCode() * 31;
        result = (Long.hashCode(this.connectedAt) + result) * 31;
        result = androidx.activity.h_2.f(this.tunnelIP, result, 31);
        Integer num = this.latencyMs;
        return result + (num == null ? 0 : num.hashCode());
    }

    @Override
    public final String toString() {
        return "Connected(mode=" + this.mode + ", connectedAt=" + this.connectedAt + ", tunnelIP=" + this.tunnelIP + ", latencyMs=" + this.latencyMs + ")";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // The write order is mode, connectedAt, tunnelIP, then latency, and it must match the
        // order in which the reading side consumes them.
        dest.writeParcelable(this.mode, flags);
        dest.writeLong(this.connectedAt);
        dest.writeString(this.tunnelIP);
        Integer num = this.latencyMs;
        // Latency goes out as a presence flag followed by the value: null writes just 0, while 42
        // writes 1 then 42.
        if (num == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(num.intValue());
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Connected)) {
            return false;
        }
        Connected connected = (Connected) other;
        return Intrinsics.areEqual(this.mode, connected.mode) && this.connectedAt == connected.connectedAt && Intrinsics.areEqual(this.tunnelIP, connected.tunnelIP) && Intrinsics.areEqual(this.latencyMs, connected.latencyMs);
    }
}
