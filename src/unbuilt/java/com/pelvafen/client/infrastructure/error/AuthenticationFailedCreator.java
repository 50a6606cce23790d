package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import h4.Intrinsics;

import y2.ErrorCode;

public final class AuthenticationFailedCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Fields are read in the order they were written: string, string, int as boolean, string,
        // then the enum name. ErrorCode.valueOf throws if the name is unknown.
        return new VPNServiceError.AuthenticationFailed(parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readString(), ErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.AuthenticationFailed[i];
    }
}
