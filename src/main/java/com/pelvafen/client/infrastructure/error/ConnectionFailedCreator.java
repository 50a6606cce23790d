/*
 * Rebuilds a VPNServiceError.ConnectionFailed from a Parcel and makes typed arrays of it for
 * Android's Parcelable machinery.
 */
package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class ConnectionFailedCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Reads two strings, a raw int kept as an int (not turned into a boolean), a string and
        // then the VPNErrorCode name, in write order; valueOf throws on an unknown name.
        return new VPNServiceError.ConnectionFailed(parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readString(), VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.ConnectionFailed[i];
    }
}
