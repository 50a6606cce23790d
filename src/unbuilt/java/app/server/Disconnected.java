/*
 * Stateless disconnected state shared through INSTANCE; having no fields, it parcels as a single
 * int.
 */
package app.server;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import parcel.ParcelableCreator;

public final class Disconnected extends VpnConnectionState {
    /**
     * There is no equals override, so comparisons rely on identity; compare against INSTANCE
     * rather than against new objects.
     */
    public static final Disconnected INSTANCE = new Disconnected();
    public static final Parcelable.Creator<Disconnected> CREATOR = new ParcelableCreator(21);

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeInt(1);
    }
}
