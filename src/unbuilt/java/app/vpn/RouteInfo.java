/*
 * Describes one IP route as a Parcelable value: a destination, a prefix length, an optional
 * gateway and an optional metric. writeToParcel fixes the order in which the fields are written,
 * and reading must follow that order. isValid checks the addresses and the prefix range, and
 * toCidr gives the destination in slash notation. VpnConfig holds lists of these routes and writes
 * each one through writeToParcel.
 */
package app.vpn;

import support.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.HashMixer;

import runtime.Checks;

public final class RouteInfo implements Parcelable {
    public final String destination;
    public final int prefixLength;
    public final String gateway;
    public final Integer metric;

    public static final Parcelable.Creator<RouteInfo> CREATOR = new ParcelCreator(10);

    public RouteInfo(String destination, int prefixLength, String gateway, Integer metric) {
        Checks.checkNotNullParam(destination, "destination");
        this.destination = destination;
        this.prefixLength = prefixLength;
        this.gateway = gateway;
        this.metric = metric;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Checks.checkNotNullParam(dest, "dest");
        dest.writeString(this.destination);
        dest.writeInt(this.prefixLength);
        dest.writeString(this.gateway);
        // The metric goes out as a presence flag: 0 for null, or 1 followed by the value. A null
        // metric therefore survives the round trip, and a reader must check the flag before
        // reading a value.
        if (this.metric == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(this.metric.intValue());
        }
    }

    public final boolean isValid() {
        try {
            // Accepts prefix lengths 0 through 32 inclusive, so 0 passes and 33 fails. A null
            // gateway is allowed, and any exception from the matcher counts as invalid instead of
            // propagating.
            return Validators.address.matches(this.destination) && this.prefixLength >= 0 && this.prefixLength < 33 && (this.gateway == null || Validators.address.matches(this.gateway));
        } catch (Exception unused) {
            return false;
        }
    }

    public final String toCidr() {
        return this.destination + "/" + this.prefixLength;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteInfo)) {
            return false;
        }
        RouteInfo other = (RouteInfo) obj;
        if (!Checks.areEqual(this.destination, other.destination)) {
            return false;
        }
        if (this.prefixLength != other.prefixLength) {
            return false;
        }
        if (!Checks.areEqual(this.gateway, other.gateway)) {
            return false;
        }
        if (!Checks.areEqual(this.metric, other.metric)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds destination, prefix length, gateway and metric in the same order as equals, with a
        // null gateway or metric contributing 0, so equal routes hash alike.
        int digest = this.destination.hashCode();
        int prefixBytes = HashMixer.mixInt(this.prefixLength, digest * 31, 31);
        int gateway = 0;
        String str1 = this.gateway;
        if (str1 != null) {
            gateway = str1.hashCode();
        }
        int metric = prefixBytes + gateway;
        int b = (metric * 31) + (this.metric == null ? 0 : this.metric.hashCode());
        return b;
    }

    @Override
    public final String toString() {
        String str1 = this.destination;
        int prefixLength = this.prefixLength;
        String str2 = this.gateway;
        Integer metric = this.metric;
        String b = "RouteInfo(destination=" + str1 + ", prefixLength=" + prefixLength + ", gateway=" + str2 + ", metric=" + metric + ")";
        return b;
    }
}
