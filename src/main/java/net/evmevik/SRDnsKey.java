/*
 * A value key built from a mode and a list of servers, with equals, hashCode and toString all
 * taken from both fields so it can serve as a hash key.
 */
package net.evmevik;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SRDnsKey {
  public final String mode;
  /**
   * Declared as Object but holds the List passed in; equals and hashCode defer to that list's own
   * equality and hash.
   */
  public final Object servers;

  public SRDnsKey(String mode, List servers) {
    Intrinsics.checkNotNullParameter(servers, "servers");

    this.mode = mode;
    this.servers = servers;
  }

  public final boolean equals(Object other) {
    if (this == other) return true;

    if (!(other instanceof SRDnsKey)) {
      return false;
    } else {
      SRDnsKey key = (SRDnsKey)other;
      if (!Intrinsics.areEqual(this.mode, key.mode)) {
        return false;
      } else if (!Intrinsics.areEqual(this.servers, key.servers)) {
        return false;
      } else {
        return true;
      }
    }
  }

  public final int hashCode() {
    int result = (this.mode == null ? 0 : this.mode.hashCode()) * 31;
    return result + this.servers.hashCode();
  }

  public final String toString() {
    return "SRDnsKey(mode=" + this.mode + ", servers=" + this.servers + ")";
  }
}
