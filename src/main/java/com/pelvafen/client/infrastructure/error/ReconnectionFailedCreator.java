/*
 * Rebuilds a VPNServiceError.ReconnectionFailed from a Parcel and makes typed arrays of it.
 */
package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class ReconnectionFailedCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // The string comes off the parcel before the int, yet the constructor takes the int first;
        // the reads must keep the parcel's order or every later field shifts.
        String readString = parcel.readString();
        int readInt = parcel.readInt();
        return new VPNServiceError.ReconnectionFailed(readInt, readString, parcel.readString(), VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.ReconnectionFailed[i];
    }
}
