package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;


public final class ConfigurationInvalidCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Three strings then the enum name, read in write order. VPNErrorCode.valueOf throws on an
        // unknown or null name.
        return new VPNServiceError.ConfigurationInvalid(parcel.readString(), parcel.readString(), parcel.readString(), VPNErrorCode.valueOf(parcel.readString()));
    }

    @Override
    public final Object[] newArray(int i) {
        return new VPNServiceError.ConfigurationInvalid[i];
    }
}
