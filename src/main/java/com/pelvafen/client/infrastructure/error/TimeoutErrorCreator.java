package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class TimeoutErrorCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Reads two strings, two longs, then the VPNErrorCode name; the order must match the writer
        // exactly.
        return new VPNServiceError.TimeoutError(parcel.readString(), parcel.readString(), parcel.readLong(), parcel.readLong(), VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.TimeoutError[i];
    }
}
