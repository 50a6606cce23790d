/*
 * Immutable value holding the outcome of a VPN permission request: a granted flag, a status, a
 * message for the user and an optional error string. Equality and hashing cover all four fields,
 * so two results built from the same values compare equal and hash alike.
 */
package com.pelvafen.client.platform;

import java.util.Objects;

public final class VPNPermissionResult {
   public final boolean granted;
   public final VPNPermissionStatus status;
   public final String userMessage;
   public final String error;

   public VPNPermissionResult(boolean granted, VPNPermissionStatus status, String userMessage, String error) {
      this.granted = granted;
      this.status = status;
      this.userMessage = userMessage;
      this.error = error;
   }

   @Override
   public final String toString() {
      return new StringBuilder("VPNPermissionResult(granted=").append(this.granted).append(", status=").append(this.status).append(", userMessage=").append(this.userMessage).append(", error=").append(this.error).append(")").toString();
   }

   @Override
   public final int hashCode() {
      // Folds the fields as ((granted*31 + status)*31 + message)*31 + error. For granted=true the
      // first term is 1231*31 = 38161, and a null error adds 0.
      int grantedHash = Boolean.hashCode(this.granted) * 31;
      int statusHash = (this.status.hashCode() + grantedHash) * 31;
      int messageHash = (this.userMessage.hashCode() + statusHash) * 31;
      String error = this.error;
      return messageHash + (error == null ? 0 : error.hashCode());
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) return true;
      if(!(other instanceof VPNPermissionResult)) return false;
      boolean otherGranted = ((VPNPermissionResult)other).granted;
      if(this.granted != otherGranted) return false;
      // Status is compared by identity, while the two strings use Objects.equals, which also
      // counts two nulls as equal.
      if(this.status != ((VPNPermissionResult)other).status) return false;
      if(!Objects.equals(this.userMessage, ((VPNPermissionResult)other).userMessage)) return false;
      if(!Objects.equals(this.error, ((VPNPermissionResult)other).error)) return false;
      return true;
   }
}
