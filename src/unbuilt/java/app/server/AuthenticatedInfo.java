/*
 * Connection mode that wraps one server record, with equality, hashing and parceling all derived
 * from that record alone.
 */
package app.server;

import android.os.Parcel;

import app.keepalive.ParcelCreator;

import jvminternal.Intrinsics;

public final class AuthenticatedInfo extends ConnectionMode {
   public final ServerInfo server;
   /**
    * Creator used to rebuild instances from a parcel; it has to read back exactly what
    * writeToParcel writes.
    */
   public static final Creator<AuthenticatedInfo> CREATOR = new ParcelCreator(15);

   public AuthenticatedInfo(ServerInfo server) {
      Intrinsics.checkNotNullParameter(server, "server");
      this.server = server;
   }

   public final ServerInfo getServer() {
      return this.server;
   }

   @Override
   public final int describeContents() {
      return 0;
   }

   @Override
   public final void writeToParcel(Parcel dest, int flags) {
      Intrinsics.checkNotNullParameter(dest, "dest");
      // The parcel holds only the server's own written form with nothing added around it, so the
      // creator must read it back the same way.
      this.server.writeToParcel(dest, flags);
   }

   @Override
   public final String toString() {
      return "IWan(server=" + this.server + ")";
   }

   @Override
   public final int hashCode() {
      // Hash is just the server's hash, consistent with equals comparing only the server.
      return this.server.hashCode();
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AuthenticatedInfo)) return false;
      AuthenticatedInfo that = (AuthenticatedInfo) o;
      if (!Intrinsics.areEqual(this.server, that.server)) return false;
      return true;
   }
}
