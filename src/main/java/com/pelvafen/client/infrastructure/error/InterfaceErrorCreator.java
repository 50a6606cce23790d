package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class InterfaceErrorCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Three strings then the VPNErrorCode name, in write order; valueOf throws on an unknown
        // name.
        return new VPNServiceError.InterfaceError(parcel.readString(), parcel.readString(), parcel.readString(), VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.InterfaceError[i];
    }
}
