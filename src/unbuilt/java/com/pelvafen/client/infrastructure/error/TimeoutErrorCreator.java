package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import h4.Intrinsics;

import y2.ErrorCode;

public final class TimeoutErrorCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Reads two strings, two longs, then the ErrorCode name; the order must match the writer
        // exactly.
        return new VPNServiceError.TimeoutError(parcel.readString(), parcel.readString(), parcel.readLong(), parcel.readLong(), ErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.TimeoutError[i];
    }
}
