package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class PermissionDeniedCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Two strings, an int where nonzero means true, then the VPNErrorCode name; order must match
        // the writer.
        return new VPNServiceError.PermissionDenied(parcel.readString(), parcel.readString(), parcel.readInt() != 0, VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.PermissionDenied[i];
    }
}
