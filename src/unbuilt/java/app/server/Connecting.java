/*
 * Immutable state while a connection is being set up, pairing the target mode with a progress
 * step; it supports value equality and parcel writing.
 */
package app.server;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import parcel.ParcelableCreator;

public final class Connecting extends VpnConnectionState {
    public static final Parcelable.Creator<Connecting> CREATOR = new ParcelableCreator(19);
    /**
     * progress is an enum, so equals compares it by identity and the parcel stores its constant
     * name.
     */
    public final ConnectProgress progress;
    public final ConnectionMode mode;

    public Connecting(ConnectionMode mode, ConnectProgress progress) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(progress, "progress");
        this.mode = mode;
        this.progress = progress;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final int hashCode() {
        // Uses the same 31-multiplier scheme as the other states: mode first, then progress added.
        return this.progress.hashCode() + (this.mode.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Connecting(mode=" + this.mode + ", progress=" + this.progress + ")";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeParcelable(this.mode, flags);
        // Because name() is stored, renaming a ConnectProgress constant changes the parcel
        // content, and the reader must map the string back to a constant.
        dest.writeString(this.progress.name());
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Connecting)) {
            return false;
        }
        Connecting connecting = (Connecting) other;
        return Intrinsics.areEqual(this.mode, connecting.mode) && this.progress == connecting.progress;
    }
}
