/*
 * An immutable server list entry with seven fields, built from decoded data by
 * ServerListItemSerializer. The constructor takes a bitmask of the fields that were present: bits
 * 0 to 5 must all be set, and bit 6 decides whether salt is used or replaced by an empty string.
 * equals compares all seven fields, and hashCode is fed the same seven, so the two stay
 * consistent.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class ServerListItem {
    public static final ServerListItemCompanion Companion = new ServerListItemCompanion();
    public final int id;
    public final boolean isAuto;
    public final String name;
    public final String nameEn;
    public final String salt;
    public final String serverName;
    public final int serverPort;

    public ServerListItem(int seen, int id, boolean isAuto, String name, String nameEn, String serverName, int serverPort, String salt) {
        // the six leading fields are required; only salt may be missing
        if (63 != (seen & 63)) {
            e5.p0_2.e(seen, 63, ServerListItemSerializer.descriptor);
            // If the call above returns, throw null still stops construction, so no item is built
            // with a missing required field.
            throw null;
        } else {
            this.id = id;
            this.isAuto = isAuto;
            this.name = name;
            this.nameEn = nameEn;
            this.serverName = serverName;
            this.serverPort = serverPort;
            // Bit 6 (value 64) is the salt flag: without it salt becomes "" even if a non-null
            // string was passed, e.g. seen 0x3F gives salt "".
            if ((seen & 64) == 0) {
                this.salt = "";
            } else {
                this.salt = salt;
            }
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ServerListItem)) {
            return false;
        } else {
            ServerListItem otherItem = (ServerListItem)other;
            return this.id != otherItem.id ? false : (this.isAuto != otherItem.isAuto ? false : (!Intrinsics.areEqual(this.name, otherItem.name) ? false : (!Intrinsics.areEqual(this.nameEn, otherItem.nameEn) ? false : (!Intrinsics.areEqual(this.serverName, otherItem.serverName) ? false : (this.serverPort != otherItem.serverPort ? false : Intrinsics.areEqual(this.salt, otherItem.salt))))));
        }
    }

    @Override
    public final int hashCode() {
        int idHash = Integer.hashCode(this.id) * 31;
        int autoHash = (Boolean.hashCode(this.isAuto) + idHash) * 31;
        int nameHash = androidx.activity.h_2.f(this.name, autoHash, 31);
        int nameEnHash = androidx.activity.h_2.f(this.nameEn, nameHash, 31);
        int serverNameHash = androidx.activity.h_2.f(this.serverName, nameEnHash, 31);
        int serverPortHash = androidx.activity.h_2.d(this.serverPort, serverNameHash, 31);
        return this.salt.hashCode() + serverPortHash;
    }

    @Override
    public final String toString() {
        return androidx.activity.h_2.n(new StringBuilder("ServerListItem(id=").append(this.id).append(", isauto=").append(this.isAuto)
                .append(", name=").append(this.name).append(", name_en=").append(this.nameEn).append(", serverName=").append(this.serverName)
                .append(", serverPort=").append(this.serverPort).append(", salt="), this.salt, ")");
    }
}
