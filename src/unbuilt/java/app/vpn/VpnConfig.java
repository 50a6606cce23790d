/*
 * Holds a VPN tunnel setup and moves it across Parcel boundaries: interface address, prefix, MTU,
 * routes, DNS servers, server endpoint, two IP filter rule lists and a routing mode. writeToParcel
 * writes scalars and string lists directly and hands each route in both route lists to
 * RouteInfo.writeToParcel after a count, so whatever reads the parcel back must consume the same
 * sequence. isValid range-checks the scalar fields and the DNS entries and treats any exception as
 * invalid. equals, hashCode and toString cover all eleven fields, while summary prints a shorter
 * form with the filter lists reduced to counts.
 */
package app.vpn;

import support.ParcelCreator;

import app.keepalive2.MultiLambda;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.HashMixer;

import runtime.Checks;

import text.StringChecks;

import collections.CollectionText;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class VpnConfig implements Parcelable {

    /**
     * Address of the VPN interface.
     */
    public final String localIp;

    /**
     * Subnet prefix length (e.g., 24 for /24).
     */
    public final int prefixLength;

    /**
     * Maximum transmission unit for the VPN interface.
     */
    public final int mtu;

    /**
     * Routes to send through the VPN.
     */
    public final List routes;
    public final List dnsServers;

    /**
     * Routes to exclude from VPN tunnel.
     */
    public final List excludedRoutes;

    /**
     * VPN server address.
     */
    public final String serverAddress;

    /**
     * VPN server port.
     */
    public final int serverPort;

    /**
     * Inclusive IP filter rules.
     */
    public final List ipFilterInclusiveRules;

    /**
     * Exclusive IP filter rules.
     */
    public final List ipFilterExclusiveRules;
    /**
     * Written to the parcel as its name() string and compared by reference in equals.
     */
    public final SerializationStrategy routingMode;

    public static final Parcelable.Creator<VpnConfig> CREATOR = new ParcelCreator(11);

    /**
     * Every reference argument except excludedRoutes is null-checked here. excludedRoutes still
     * needs a list, because writeToParcel, hashCode and summary call methods on it.
     */
    public VpnConfig(String localIP, int prefixLength, int mtu, List routes, List dnsServers, List excludedRoutes, String serverAddress, int serverPort, List ipFilterInclusiveRules, List ipFilterExclusiveRules, SerializationStrategy routingMode) {
        Checks.checkNotNullParam(localIP, "localIP");
        Checks.checkNotNullParam(routes, "routes");
        Checks.checkNotNullParam(dnsServers, "dnsServers");
        Checks.checkNotNullParam(serverAddress, "serverAddress");
        Checks.checkNotNullParam(ipFilterInclusiveRules, "ipFilterInclusiveRules");
        Checks.checkNotNullParam(ipFilterExclusiveRules, "ipFilterExclusiveRules");
        Checks.checkNotNullParam(routingMode, "routingMode");
        this.localIp = localIP;
        this.prefixLength = prefixLength;
        this.mtu = mtu;
        this.routes = routes;
        this.dnsServers = dnsServers;
        this.excludedRoutes = excludedRoutes;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.ipFilterInclusiveRules = ipFilterInclusiveRules;
        this.ipFilterExclusiveRules = ipFilterExclusiveRules;
        this.routingMode = routingMode;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Checks.checkNotNullParam(dest, "dest");
        dest.writeString(this.localIp);
        dest.writeInt(this.prefixLength);
        dest.writeInt(this.mtu);
        // Each route list is written as a count followed by that many RouteInfo records, so a
        // reader needs the count to know how many records to consume. Entries must be RouteInfo,
        // or the cast throws.
        dest.writeInt(this.routes.size());

        Iterator iterator = this.routes.iterator();

        while (iterator.hasNext()) {
            RouteInfo route = (RouteInfo) iterator.next();
            route.writeToParcel(dest, flags);
        }

        // dnsServers and, below, both filter rule lists go through writeStringList, so they must
        // hold Strings.
        dest.writeStringList(this.dnsServers);
        dest.writeInt(this.excludedRoutes.size());
        iterator = this.excludedRoutes.iterator();

        while (iterator.hasNext()) {
            RouteInfo route = (RouteInfo) iterator.next();
            route.writeToParcel(dest, flags);
        }

        dest.writeString(this.serverAddress);
        dest.writeInt(this.serverPort);
        dest.writeStringList(this.ipFilterInclusiveRules);
        dest.writeStringList(this.ipFilterExclusiveRules);
        // The routing mode is written last, as its name() string, after both filter rule lists.
        dest.writeString(this.routingMode.name());
    }

    /**
     * Checks only the scalar fields and the DNS entries; the route lists and filter rules are not
     * inspected. Any exception thrown inside, including from Validators.address, makes the result
     * false rather than propagating.
     */
    public final boolean isValid() {
        try {
            if (!Validators.address.matches(this.localIp)) {
                return false;
            }
            if (StringChecks.isBlank(this.serverAddress)) {
                return false;
            }
            // Accepted ranges are port 1 to 65535, prefix 1 to 32 and MTU 576 to 9000. The prefix
            // rule is stricter than in RouteInfo, which allows 0. For example, MTU 1500 passes and
            // 9001 fails.
            if (this.serverPort < 1 || this.serverPort >= 65536) {
                return false;
            }
            if (this.prefixLength < 1 || this.prefixLength >= 33) {
                return false;
            }
            if (this.mtu < 576 || this.mtu >= 9001) {
                return false;
            }
            // An empty DNS list skips the loop and passes. Otherwise every entry must match
            // Validators.address, and one bad entry rejects the whole config.
            if (this.dnsServers == null || !this.dnsServers.isEmpty()) {
                List servers = this.dnsServers;
                Iterator iterator = servers.iterator();

                while (iterator.hasNext()) {
                    String server = (String) iterator.next();
                    if (!Validators.address.matches(server)) {
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares all eleven fields in declaration order and returns at the first difference.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnConfig)) {
            return false;
        }
        VpnConfig other = (VpnConfig) obj;
        if (!Checks.areEqual(this.localIp, other.localIp)) {
            return false;
        }
        if (this.prefixLength != other.prefixLength) {
            return false;
        }
        if (this.mtu != other.mtu) {
            return false;
        }
        if (!Checks.areEqual(this.routes, other.routes)) {
            return false;
        }
        if (!Checks.areEqual(this.dnsServers, other.dnsServers)) {
            return false;
        }
        if (!Checks.areEqual(this.excludedRoutes, other.excludedRoutes)) {
            return false;
        }
        if (!Checks.areEqual(this.serverAddress, other.serverAddress)) {
            return false;
        }
        if (this.serverPort != other.serverPort) {
            return false;
        }
        if (!Checks.areEqual(this.ipFilterInclusiveRules, other.ipFilterInclusiveRules)) {
            return false;
        }
        if (!Checks.areEqual(this.ipFilterExclusiveRules, other.ipFilterExclusiveRules)) {
            return false;
        }
        if (this.routingMode != other.routingMode) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes the same eleven fields as equals, in the same order, passing 31 at each step, so
        // equal configs hash alike. The list hashes depend on their elements, including
        // RouteInfo.hashCode for the route lists.
        int hash = this.localIp.hashCode() * 31;
        hash = HashMixer.mixInt(this.prefixLength, hash, 31);
        hash = HashMixer.mixInt(this.mtu, hash, 31);
        hash = (this.routes.hashCode() + hash) * 31;
        hash = (this.dnsServers.hashCode() + hash) * 31;
        hash = (this.excludedRoutes.hashCode() + hash) * 31;
        hash = HashMixer.mixString(this.serverAddress, hash, 31);
        hash = HashMixer.mixInt(this.serverPort, hash, 31);
        hash = (this.ipFilterInclusiveRules.hashCode() + hash) * 31;
        hash = (this.ipFilterExclusiveRules.hashCode() + hash) * 31;
        return this.routingMode.hashCode() + hash;
    }

    @Override
    public final String toString() {
        String localIp = this.localIp;
        int prefixLength = this.prefixLength;
        int mtu = this.mtu;
        List routes = this.routes;
        List dnsServers = this.dnsServers;
        List excludedRoutes = this.excludedRoutes;
        String serverAddress = this.serverAddress;
        int serverPort = this.serverPort;
        List ipFilterInclusiveRules = this.ipFilterInclusiveRules;
        List ipFilterExclusiveRules = this.ipFilterExclusiveRules;
        SerializationStrategy routingMode = this.routingMode;
        return "VPNConfig(localIP=" + localIp + ", prefixLength=" + prefixLength + ", mtu=" + mtu + ", routes=" + routes + ", dnsServers=" + dnsServers + ", excludedRoutes=" + excludedRoutes + ", serverAddress=" + serverAddress + ", serverPort=" + serverPort + ", ipFilterInclusiveRules=" + ipFilterInclusiveRules + ", ipFilterExclusiveRules=" + ipFilterExclusiveRules + ", routingMode=" + routingMode + ")";
    }

    /**
     * Returns the stored list reference itself, not a copy.
     */
    public final List getDnsServers() {
        return this.dnsServers;
    }

    /**
     * Builds a short description of this configuration, with rule lists reduced to counts.
     */
    public final String summary() {
        String routesText;
        if (!this.routes.isEmpty()) {
            // Joins the routes with ", ", mapping each through a MultiLambda and passing 30 to the
            // join.
            routesText = CollectionText.join(this.routes, ", ", null, null, new MultiLambda(5), 30);
        } else {
            routesText = "default(0.0.0.0/0)";
        }

        Collection excluded = this.excludedRoutes;
        String excludedText = !excluded.isEmpty() ? CollectionText.join(excluded, ", ", null, null, new MultiLambda(6), 30) : "none";
        // Only the sizes of the two filter rule lists appear in the text, and routingMode is left
        // out of the summary entirely.
        int inclusiveCount = this.ipFilterInclusiveRules.size();
        int exclusiveCount = this.ipFilterExclusiveRules.size();
        String addressPart = "localIP=" + this.localIp + "/" + this.prefixLength + ", ";
        String mtuPart = "mtu=" + this.mtu + ", ";
        String serverPart = "server=" + this.serverAddress + ":" + this.serverPort + ", ";
        String dnsPart = "dns=[" + CollectionText.join(this.dnsServers, ",", null, null, null, 62) + "], ";
        String routesPart = "routes=[" + routesText + "], ";
        String excludedPart = "excluded=[" + excludedText + "], ";
        String inclusivePart = "ipfilter_inclusive_count=" + inclusiveCount + ", ";
        String exclusivePart = "ipfilter_exclusive_count=" + exclusiveCount;
        return "VPNConfig(" + addressPart + mtuPart + serverPart + dnsPart + routesPart + excludedPart + inclusivePart + exclusivePart + ")";
    }
}
