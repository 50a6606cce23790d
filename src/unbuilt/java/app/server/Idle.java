/*
 * Stateless idle state shared through INSTANCE; it parcels as a single int and, lacking an equals
 * override, compares by identity.
 */
package app.server;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import parcel.ParcelableCreator;

public final class Idle extends VpnConnectionState {
    public static final Idle INSTANCE = new Idle();
    public static final Parcelable.Creator<Idle> CREATOR = new ParcelableCreator(20);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // The int carries no field data; the class has none to write.
        dest.writeInt(1);
    }
}
