/*
 * Parcelable creator shared by the four VPN state classes, picked by kind: 0 idle, 1 error, 2
 * stopped, any other value paused. For the singleton states it consumes the one int they write and
 * returns their INSTANCE, so unparceling keeps one object per state. newArray builds an array
 * typed to the same class.
 */
package app.dns.relay;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator {

    public final int kind;

    public ParcelCreator(int i) {
        this.kind = i;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                h4.h_2.e(parcel, "parcel");
                parcel.readInt();
                return IdleState.INSTANCE;
            case 1:
                h4.h_2.e(parcel, "parcel");
                // Java evaluates arguments left to right, so the message is read before the flag,
                // matching ErrorState's write order.
                return new ErrorState(parcel.readString(), parcel.readInt() != 0);
            case 2:
                h4.h_2.e(parcel, "parcel");
                parcel.readInt();
                return StoppedState.INSTANCE;
            default:
                h4.h_2.e(parcel, "parcel");
                parcel.readInt();
                return PausedState.INSTANCE;
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.kind) {
            case 0:
                return new IdleState[i];
            case 1:
                return new ErrorState[i];
            case 2:
                return new StoppedState[i];
            default:
                return new PausedState[i];
        }
    }
}
