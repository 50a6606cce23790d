/*
 * Singleton idle variant of the VPN state; it parcels as the single int 1, which ParcelCreator
 * kind 0 reads, discards and answers with INSTANCE.
 */
package app.dns.relay;

import android.os.Parcel;
import android.os.Parcelable;

public final class IdleState extends VpnState {
    public static final IdleState INSTANCE = new IdleState();
    public static final Parcelable.Creator<IdleState> CREATOR = new ParcelCreator(0);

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
