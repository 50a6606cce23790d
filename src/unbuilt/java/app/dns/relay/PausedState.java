/*
 * Singleton paused variant of the VPN state; it parcels as the single int 1, which ParcelCreator's
 * default kind reads, discards and answers with INSTANCE.
 */
package app.dns.relay;

import android.os.Parcel;
import android.os.Parcelable;

public final class PausedState extends VpnState {
    public static final PausedState INSTANCE = new PausedState();
    public static final Parcelable.Creator<PausedState> CREATOR = new ParcelCreator(3);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        h4.h_2.e(parcel, "dest");
        parcel.writeInt(1);
    }
}
