/*
 * Immutable record of a DNS server list, a DnsPlan snapshot and a network id, compared by value
 * over all three.
 */
package app.tunnel;

import app.sytetec.DnsPlan;

import java.util.ArrayList;
import java.util.List;

public final class PendingDnsRoles {
    public final ArrayList dnsServers;
    public final DnsPlan snapshot;
    public final String networkId;

    public PendingDnsRoles(ArrayList dnsServers, DnsPlan snapshot, String networkId) {
        this.dnsServers = dnsServers;
        this.snapshot = snapshot;
        this.networkId = networkId;
    }

    public final List getDnsServers() {
        // Returns the stored list object itself, so changes made through it show up in this record
        // and in its equality.
        return this.dnsServers;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingDnsRoles)) {
            return false;
        }
        PendingDnsRoles pendingDnsRoles = (PendingDnsRoles) obj;
        // No field is null-checked, so a null field makes equals throw; the lists are compared
        // element by element and in order.
        return this.dnsServers.equals(pendingDnsRoles.dnsServers) && this.snapshot.equals(pendingDnsRoles.snapshot) && this.networkId.equals(pendingDnsRoles.networkId);
    }

    public final int hashCode() {
        // Works out to dnsServers*961 + snapshot*31 + networkId, using each field's own hash, so
        // the same three fields as equals decide it.
        return this.networkId.hashCode() + ((this.snapshot.hashCode() + (this.dnsServers.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "PendingDnsRoles(dnsServers=" + this.dnsServers + ", snapshot=" + this.snapshot + ", networkId=" + this.networkId + ')';
    }
}
