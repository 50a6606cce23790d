package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class NetworkUnavailableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Reads two strings, an int turned to a boolean (nonzero is true), then the VPNErrorCode
        // name, in write order.
        return new VPNServiceError.NetworkUnavailable(parcel.readString(), parcel.readString(), parcel.readInt() != 0, VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.NetworkUnavailable[i];
    }
}
