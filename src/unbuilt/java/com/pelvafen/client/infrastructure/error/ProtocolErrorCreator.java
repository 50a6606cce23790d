package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import h4.Intrinsics;

import y2.ErrorCode;

public final class ProtocolErrorCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Three strings then the ErrorCode name in write order; valueOf throws on an unknown name.
        return new VPNServiceError.ProtocolError(parcel.readString(), parcel.readString(), parcel.readString(), ErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.ProtocolError[i];
    }
}
