/*
 * Pairs a parsed server list with its version string and gives value equality over both fields.
 */
package app.tunnel;

import h4.Intrinsics;
import java.util.ArrayList;

public final class ServerListWithVersion {
    public final ArrayList servers;
    public final String version;

    /**
     * Only version is null-checked, yet equals and hashCode call methods on servers, so the list
     * must be non-null for them to work.
     */
    public ServerListWithVersion(ArrayList servers, String version) {
        Intrinsics.checkNotNullParameter(version, "version");
        this.servers = servers;
        this.version = version;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServerListWithVersion)) return false;
        ServerListWithVersion that = (ServerListWithVersion) other;
        if (!this.servers.equals(that.servers)) return false;
        return Intrinsics.areEqual(this.version, that.version);
    }

    @Override
    public final int hashCode() {
        // Combines the hashes as the servers hash times 31 plus the version hash.
        return (this.servers.hashCode() * 31) + this.version.hashCode();
    }

    @Override
    public final String toString() {
        return "ServerListWithVersion(servers=" + this.servers + ", version=" + this.version + ")";
    }
}
