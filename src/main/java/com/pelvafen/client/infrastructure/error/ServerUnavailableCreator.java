package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class ServerUnavailableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Two strings, an int as boolean (nonzero is true), then the VPNErrorCode name, all in write
        // order.
        return new VPNServiceError.ServerUnavailable(parcel.readString(), parcel.readString(), parcel.readInt() != 0, VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.ServerUnavailable[i];
    }
}
