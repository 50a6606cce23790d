package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class AuthenticationFailedCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Fields are read in the order they were written: string, string, int as boolean, string,
        // then the enum name. VPNErrorCode.valueOf throws if the name is unknown.
        return new VPNServiceError.AuthenticationFailed(parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readString(), VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.AuthenticationFailed[i];
    }
}
