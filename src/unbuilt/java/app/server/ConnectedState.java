/*
 * Connection mode described by a group id, a group name and an active id. It crosses parcels as an
 * int, a string and an int, and equality and hashing cover all three fields.
 */
package app.server;

import android.os.Parcel;

import app.keepalive.ParcelCreator;

import jvminternal.Intrinsics;

public final class ConnectedState extends ConnectionMode {
   public final int groupId;
   public final String groupName;
   public final int activeSrId;
   public static final Creator<ConnectedState> CREATOR = new ParcelCreator(16);

   /**
    * Argument order differs from field order: the name comes first here, the group id second.
    */
   public ConnectedState(String groupName, int groupId, int activeSrId) {
      Intrinsics.checkNotNullParameter(groupName, "groupName");
      this.groupId = groupId;
      this.groupName = groupName;
      this.activeSrId = activeSrId;
   }

   @Override
   public final int describeContents() {
      return 0;
   }

   @Override
   public final void writeToParcel(Parcel dest, int flags) {
      Intrinsics.checkNotNullParameter(dest, "dest");
      // Written as int, string, int; the reading creator must consume the values in this same
      // order or every field after the first shifts.
      dest.writeInt(this.groupId);
      dest.writeString(this.groupName);
      dest.writeInt(this.activeSrId);
   }

   @Override
   public final String toString() {
      return "Sr(groupId=" + this.groupId + ", groupName=" + this.groupName + ", activeSrId=" + this.activeSrId + ")";
   }

   @Override
   public final int hashCode() {
      // Combines fields with the usual 31 multiplier, e.g. groupId 1, name hash h and activeSrId 2
      // give (31 + h) * 31 + 2.
      int result = Integer.hashCode(this.groupId);
      result = result * 31 + this.groupName.hashCode();
      return result * 31 + Integer.hashCode(this.activeSrId);
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ConnectedState)) return false;
      ConnectedState that = (ConnectedState) o;
      if (this.groupId != that.groupId) return false;
      if (!Intrinsics.areEqual(this.groupName, that.groupName)) return false;
      if (this.activeSrId != that.activeSrId) return false;
      return true;
   }
}
