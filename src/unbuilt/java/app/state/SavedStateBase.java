/*
 * Parcelable base for saved view state that keeps the parent's state, using the shared EMPTY_STATE
 * instance as a marker for having none.
 */
package app.state;

import app.keepalive.ProbeHeader;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class SavedStateBase implements Parcelable {
    public static final Creator<SavedStateBase> CREATOR = new ProbeHeader(2);
    public static final FragHeader EMPTY_STATE = new FragHeader();
    public final Parcelable superState;

    public final int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.superState, flags);
    }

    public SavedStateBase() {
        this.superState = null;
    }

    public SavedStateBase(Parcelable parcelable) {
        if (parcelable == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        // Callers pass EMPTY_STATE rather than null to mean none; it is stored as null so
        // writeToParcel writes null for it.
        this.superState = parcelable == EMPTY_STATE ? null : parcelable;
    }

    public SavedStateBase(Parcel parcel, ClassLoader classLoader) {
        Parcelable readParcelable = parcel.readParcelable(classLoader);
        // A null read back becomes EMPTY_STATE, so a subclass can pass superState on to the
        // non-null constructor again.
        this.superState = readParcelable == null ? EMPTY_STATE : readParcelable;
    }
}
