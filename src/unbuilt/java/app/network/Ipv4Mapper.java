/*
 * Function that turns a packed Integer address into dotted IPv4 text via
 * PhysicalDnsResolver.formatIpv4; findPhysicalDnsServers passes it to u3.h_2.r0 when logging
 * server lists.
 */
package app.network;

public final class Ipv4Mapper implements g4.l_2 {

    public final int kind;
    public final PhysicalDnsResolver owner;

    public Ipv4Mapper(PhysicalDnsResolver physicalDnsDiscovery, int i) {
        this.kind = i;
        this.owner = physicalDnsDiscovery;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        int value = ((Integer) obj).intValue();
        PhysicalDnsResolver owner = this.owner;
        // Both kinds give the same result; findPhysicalDnsServers uses 0 and 1 at its two log
        // sites.
        switch (kind) {
            case 0:
                owner.getClass();
                return PhysicalDnsResolver.formatIpv4(value);
            default:
                owner.getClass();
                return PhysicalDnsResolver.formatIpv4(value);
        }
    }
}
