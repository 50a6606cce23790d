/*
 * Immutable pair of a DNS mode string and its server collection with value equality: two instances
 * are equal when both mode and servers are equal, and hashCode mixes the same two fields.
 */
package app.vpn2;

import java.util.List;

public final class ParsedServerlistDns {
    public final String mode;
    public final Object servers;

    public ParsedServerlistDns(String mode, List servers) {
        this.mode = mode;
        this.servers = servers;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParsedServerlistDns)) {
            return false;
        }
        ParsedServerlistDns parsedServerlistDns = (ParsedServerlistDns) obj;
        // Both fields are dereferenced without a null check, so mode and servers must be non-null
        // for equals and hashCode to work.
        return this.mode.equals(parsedServerlistDns.mode) && this.servers.equals(parsedServerlistDns.servers);
    }

    @Override
    public final int hashCode() {
        // Example: servers hash 5 and mode hash 2 give 5 + 2 * 31 = 67.
        return this.servers.hashCode() + (this.mode.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ParsedServerlistDns(mode=" + this.mode + ", servers=" + this.servers + ")";
    }
}
