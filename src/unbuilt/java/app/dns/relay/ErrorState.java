/*
 * Error variant of the parcelable VPN state, carrying a required message and whether a retry is
 * allowed, with value equality over both fields.
 */
package app.dns.relay;

import android.os.Parcel;
import android.os.Parcelable;

public final class ErrorState extends VpnState {
    public static final Parcelable.Creator<ErrorState> CREATOR = new ParcelCreator(1);
    public final boolean canRetry;
    public final String message;

    public ErrorState(String str, boolean z) {
        super();
        h4.h_2.e(str, "message");
        this.message = str;
        this.canRetry = z;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ErrorState)) {
            return false;
        }
        ErrorState errorState = (ErrorState) obj;
        return h4.h_2.a(this.message, errorState.message)
                && this.canRetry == errorState.canRetry;
    }

    @Override
    public final int hashCode() {
        // Combines the message hash times 31 with canRetry's hash, so states that are equal also
        // hash equally.
        return Boolean.hashCode(this.canRetry)
                + (this.message.hashCode() * 31);
    }

    @Override
    public final String toString() {
        StringBuilder s = new StringBuilder("Error(message=");
        s.append(this.message);
        s.append(", canRetry=");
        s.append(this.canRetry);
        s.append(")");
        return s.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        h4.h_2.e(parcel, "dest");
        // Writes the message, then canRetry as 1 or 0; ParcelCreator kind 1 reads them back in
        // that order, so the two must change together.
        parcel.writeString(this.message);
        parcel.writeInt(this.canRetry ? 1 : 0);
    }
}
