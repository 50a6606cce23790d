package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import h4.Intrinsics;

import y2.ErrorCode;

public final class ServerUnavailableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Two strings, an int as boolean (nonzero is true), then the ErrorCode name, all in write
        // order.
        return new VPNServiceError.ServerUnavailable(parcel.readString(), parcel.readString(), parcel.readInt() != 0, ErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.ServerUnavailable[i];
    }
}
