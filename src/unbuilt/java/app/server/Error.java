/*
 * Failure state carrying the service error and, when known, the server used last; it provides
 * value equality and parcel writing. Inside app.server the simple name Error means this class, not
 * java.lang.Error.
 */
package app.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvafen.client.infrastructure.error.VPNServiceError;

import kotlin.jvm.internal.Intrinsics;

import parcel.ParcelableCreator;

public final class Error extends VpnConnectionState {
    public static final Parcelable.Creator<Error> CREATOR = new ParcelableCreator(22);
    public final VPNServiceError error;

    /**
     * Nullable; a null value hashes as 0 and parcels as a lone 0 flag.
     */
    public final ServerInfo lastServer;

    public Error(VPNServiceError error, ServerInfo serverInfo) {
        Intrinsics.checkNotNullParameter(error, "error");
        this.error = error;
        this.lastServer = serverInfo;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override
    public final int hashCode() {
        int result = this.error.hashCode() * 31;
        ServerInfo serverInfo = this.lastServer;
        return result + (serverInfo == null ? 0 : serverInfo.hashCode());
    }

    @Override
    public final String toString() {
        return "Error(error=" + this.error + ", lastServer=" + this.lastServer + ")";
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // The error is written with writeParcelable, but lastServer is written inline through its
        // own writeToParcel after a 1 flag, so no class name precedes its fields and the reader
        // must rebuild ServerInfo directly.
        dest.writeParcelable(this.error, flags);
        ServerInfo serverInfo = this.lastServer;
        if (serverInfo == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            serverInfo.writeToParcel(dest, flags);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Error)) {
            return false;
        }
        Error error = (Error) other;
        return Intrinsics.areEqual(this.error, error.error) && Intrinsics.areEqual(this.lastServer, error.lastServer);
    }
}
