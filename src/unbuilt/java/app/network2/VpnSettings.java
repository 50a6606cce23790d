/*
 * Accumulates VPN tunnel settings and turns them into a VpnConfig. Setters and add methods check
 * each input: bad routes, DNS servers and filter rules are logged and dropped, while an
 * out-of-range MTU throws. Each call replaces the DNS servers and filter rules as a whole, whereas
 * included and excluded routes only grow. build reads every field at call time, so serverAddress,
 * routingMode and the lists must be set before it runs.
 */
package app.network2;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.activity.h_2;

import app.base.Pair;
import app.collections.CollectionsKt;
import app.collections.MapsKt;
import app.jvm.Intrinsics;
import app.network.NetworkInfoHelper;
import app.ranges.IntRange;
import app.ranges.IntRangeFactory;
import app.text.IntsKt;
import app.text.StringsKt;
import app.vpn.RouteInfo;
import app.vpn.RoutingMode;
import app.vpn.VpnConfig;

import routing.Logger2;

import text.emoji.ResultKt;

public final class VpnSettings {
    /**
     * Tunnel address, which build always pairs with a prefix length of 32.
     */
    public String localIp;
    /**
     * Stays 0 until setMtu accepts a value.
     */
    public int mtu;
    /**
     * Filled by addRoute; when it is empty under RoutingMode.ALL, build substitutes
     * VpnManager.wildcardRoutes.
     */
    public ArrayList includedRoutes = new ArrayList();
    public RoutingMode routingMode;
    public ArrayList dnsServers = new ArrayList();
    public ArrayList excludeFilterRules = new ArrayList();
    public ArrayList includeFilterRules = new ArrayList();
    /**
     * Receives the /32 server exclusions and the local subnet; only the subnet is checked for
     * duplicates.
     */
    public ArrayList excludedRoutes = new ArrayList();
    public String serverAddress;
    public int serverPort;

    // Packs a dotted IPv4 address into an int; null if it is malformed.
    public static final Integer parseIpv4(String str) {
        List listC0 = StringsKt.C0(str, new String[]{"."}, 0, 6);
        if (listC0.size() != 4) {
            return null;
        }
        // Each accepted value is shifted into the low byte, so the four values 192, 168, 1 and 10
        // give 0xC0A8010A. That int is negative because its top bit is set, and callers only
        // compare masked bits, so the sign does not matter.
        int iIntValue = 0;
        for (String str2 : (List<String>) listC0) {
            Integer iI0 = IntsKt.i0(str2);
            // A missing, non-numeric or out-of-range piece rejects the whole address.
            if (iI0 == null || iI0.intValue() < 0 || iI0.intValue() >= 256) {
                return null;
            }
            iIntValue = (iIntValue << 8) | iI0.intValue();
        }
        return Integer.valueOf(iIntValue);
    }

    /**
     * Expects two parts from the "/" separator and a prefix that is neither negative nor past the
     * range's c bound, and the address part must pass NetworkInfoHelper.isValidIpv4Address. Any
     * exception yields false.
     */
    public static boolean isValidCidr(String str) {
        try {
            List listC0 = StringsKt.C0(str, new String[]{"/"}, 0, 6);
            if (listC0.size() != 2) {
                return false;
            }
            String str2 = (String) listC0.get(0);
            Integer iI0 = IntsKt.i0((String) listC0.get(1));
            if (iI0 == null) {
                return false;
            }
            IntRange intRange = new IntRangeFactory(0, 32, 1);
            int iIntValue = iI0.intValue();
            return (iIntValue < 0 || iIntValue > intRange.c) ? false : NetworkInfoHelper.isValidIpv4Address(str2);
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Keeps only routes that RouteInfo.isValid accepts; invalid ones are logged and dropped, never
     * thrown, so callers get no signal.
     */
    public final void addRoute(int i, String str) {
        Intrinsics.e(str, "destination");
        RouteInfo routeInfo = new RouteInfo(str, i, null, null);
        if (routeInfo.isValid()) {
            this.includedRoutes.add(routeInfo);
            Logger2.logDebug(this, "Added route: " + routeInfo.toCidr());
            return;
        }
        Logger2.logError(this, "Invalid route ignored: " + str + "/" + i, null);
    }

    /**
     * Each entry goes through InetAddress.getByName, which may do a DNS lookup for host names.
     * IPv4 results get a /32 exclusion built from the original string, while other address
     * families and lookup failures are logged and skipped.
     */
    public final void addServerExclusions(ArrayList arrayList) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            try {
                if (!(InetAddress.getByName(str) instanceof Inet4Address)) {
                    Logger2.logError(this, "Skipping non-IPv4 server address: " + str, null);
                } else {
                    this.excludedRoutes.add(new RouteInfo(str, 32, null, null));
                    Logger2.logDebug(this, "Added server IP exclusion: " + str);
                }
            } catch (Exception e) {
                Logger2.logError(this, "Invalid server IP address ignored: " + str + " - " + e.getMessage(), null);
            }
        }
        // The count is the input size, so skipped entries are counted too: three inputs including
        // one IPv6 address still log 3.
        Logger2.logWarningMetadata(this, "Added server IP exclusions", MapsKt.g0(new Pair("count", Integer.valueOf(arrayList.size()))));
    }

    /**
     * Returns a VpnConfig on success. A missing server address, a config failing isValid, or any
     * exception instead yields what ResultKt.s makes from the exception, so callers must check the
     * returned type.
     */
    public final Object build() {
        try {
            if (StringsKt.v0(this.serverAddress)) {
                return ResultKt.s(new IllegalArgumentException("Server address is required"));
            }
            // Under RoutingMode.ALL with no added routes, the tunnel falls back to
            // VpnManager.wildcardRoutes; in every other mode an empty list stays empty.
            List listA0 = this.routingMode == RoutingMode.ALL && this.includedRoutes.isEmpty() ? VpnManager.wildcardRoutes : CollectionsKt.A0(this.includedRoutes);
            VpnConfig vpnConfig = new VpnConfig(this.localIp, 32, this.mtu, listA0, (List<String>) CollectionsKt.A0(this.dnsServers), (List<RouteInfo>) CollectionsKt.A0(this.excludedRoutes), this.serverAddress, this.serverPort, (List<String>) CollectionsKt.A0(this.includeFilterRules), (List<String>) CollectionsKt.A0(this.excludeFilterRules), this.routingMode);
            if (!vpnConfig.isValid()) {
                return ResultKt.s(new IllegalArgumentException("Invalid VPN configuration"));
            }
            // Logs the size of the chosen route list, so the wildcard fallback reports its own
            // count rather than 0.
            Logger2.logWarningMetadata(this, "VPN configuration created successfully", MapsKt.h0(new Pair("local_ip", this.localIp), new Pair("prefix_length", 32), new Pair("mtu", Integer.valueOf(this.mtu)), new Pair("server_address", this.serverAddress), new Pair("server_port", Integer.valueOf(this.serverPort)), new Pair("routing_mode", this.routingMode.a()), new Pair("dns_servers", CollectionsKt.r0(this.dnsServers, ",", null, null, null, 62)), new Pair("included_routes_count", Integer.valueOf(listA0.size())), new Pair("excluded_routes_count", Integer.valueOf(this.excludedRoutes.size()))));
            Logger2.logWarning(this, "Built VPN configuration: " + vpnConfig.summary());
            return vpnConfig;
        } catch (Exception e) {
            Logger2.logInfo(this, "Failed to build VPN configuration: " + e.getMessage(), e);
            return ResultKt.s(e);
        }
    }

    /**
     * Reads dnsServers, so setDnsServers must run first for the DNS guard below to see the tunnel
     * servers.
     */
    public final void excludeLocalSubnet(Context context) {
        Intrinsics.e(context, "context");
        try {
            Pair subnetInfo = NetworkInfoHelper.INSTANCE.getLocalSubnetInfo(context);
            if (subnetInfo == null) {
                Logger2.logError(this, "Could not determine local subnet for exclusion", null);
                return;
            }
            // The Pair's string and numeric parts serve as the network address and the prefix
            // length.
            String str = (String) subnetInfo.b;
            int iIntValue = ((Number) subnetInfo.c).intValue();
            ArrayList arrayList = this.dnsServers;
            // Collect tunnel DNS servers that fall inside the local subnet
            ArrayList arrayList2 = new ArrayList();
            for (Object obj : arrayList) {
                String str2 = (String) obj;
                // With a prefix outside 0..32 no server is parsed, so no server counts as inside
                // the subnet and the exclusion goes ahead.
                Integer iParseIpv4 = iIntValue >= 0 && iIntValue < 33 ? parseIpv4(str2) : null;
                if (iParseIpv4 != null) {
                    int iIntValue2 = iParseIpv4.intValue();
                    Integer iParseIpv42 = parseIpv4(str);
                    if (iParseIpv42 != null) {
                        int iIntValue3 = iParseIpv42.intValue();
                        // Prefix 0 needs its own case because Java uses only the low five bits of
                        // an int shift count, so (-1) << 32 would stay -1 and match a single
                        // address. Prefix 24 gives (-1) << 8 = 0xFFFFFF00.
                        int iIntValue4 = iIntValue == 0 ? 0 : (-1) << (32 - iIntValue);
                        if ((iIntValue2 & iIntValue4) == (iIntValue3 & iIntValue4)) {
                            arrayList2.add(obj);
                        }
                    }
                }
            }
            // Excluding a subnet that holds a tunnel DNS server would send DNS outside the tunnel,
            // so the whole exclusion is dropped.
            if (!arrayList2.isEmpty()) {
                Logger2.logErrorWithMetadata(this, "Skipping local subnet exclusion: it would swallow the tunnel DNS", MapsKt.h0(new Pair("subnet_cidr", str + "/" + iIntValue), new Pair("tunnel_dns", CollectionsKt.r0(arrayList2, ",", null, null, null, 62))), null);
                return;
            }
            RouteInfo routeInfo = new RouteInfo(str, iIntValue, null, null);
            // The subnet is added only when no excluded route has the same destination (compared
            // via Intrinsics.a) and prefix, so repeated calls add it once.
            Iterator it = this.excludedRoutes.iterator();
            while (true) {
                if (!it.hasNext()) {
                    this.excludedRoutes.add(routeInfo);
                    Logger2.logWarningMetadata(this, "Added dynamic local subnet exclusion", MapsKt.h0(new Pair("network_address", str), new Pair("prefix_length", Integer.valueOf(iIntValue)), new Pair("subnet_cidr", routeInfo.toCidr())));
                    return;
                } else {
                    RouteInfo routeInfo2 = (RouteInfo) it.next();
                    if (Intrinsics.a(routeInfo2.destination, str) && routeInfo2.prefixLength == iIntValue) {
                        Logger2.logDebugMetadata(this, "Local subnet already excluded", MapsKt.g0(new Pair("subnet_cidr", routeInfo.toCidr())));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, with a null message reported as unknown; excludedRoutes is
            // left as it was.
            String message = e.getMessage();
            if (message == null) {
                message = "unknown";
            }
            Logger2.logInfoWithMetadata(this, "Failed to add dynamic local subnet exclusion", MapsKt.g0(new Pair("error", message)), null);
        }
    }

    /**
     * Clears the list first, then keeps only addresses that NetworkInfoHelper.isValidIpv4Address
     * accepts. An empty or all-invalid input leaves no DNS servers.
     */
    public final void setDnsServers(List list) {
        Intrinsics.e(list, "servers");
        this.dnsServers.clear();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (NetworkInfoHelper.isValidIpv4Address(str)) {
                this.dnsServers.add(str);
                Logger2.logDebug(this, "Added DNS server: ".concat(str));
            } else {
                Logger2.logError(this, "Invalid DNS server ignored: ".concat(str), null);
            }
        }
    }

    /**
     * Replaces the exclude rules with the inputs that isValidCidr accepts; rejected rules are
     * logged.
     */
    public final void setExcludeFilterRules(List list) {
        Intrinsics.e(list, "rules");
        this.excludeFilterRules.clear();
        for (String str : (List<String>) list) {
            if (isValidCidr(str)) {
                this.excludeFilterRules.add(str);
            } else {
                Logger2.logError(this, "Invalid IP filter exclusive rule ignored: " + str, null);
            }
        }
    }

    /**
     * Follows the same replace-and-filter rule as setExcludeFilterRules, for the include list.
     */
    public final void setIncludeFilterRules(List list) {
        Intrinsics.e(list, "rules");
        this.includeFilterRules.clear();
        for (String str : (List<String>) list) {
            if (isValidCidr(str)) {
                this.includeFilterRules.add(str);
            } else {
                Logger2.logError(this, "Invalid IP filter inclusive rule ignored: " + str, null);
            }
        }
    }

    /**
     * Accepts 576 through 9000 inclusive; 9001, for example, throws and leaves the previous mtu in
     * place.
     */
    public final void setMtu(int i) {
        if (576 > i || i >= 9001) {
            throw new IllegalArgumentException(h_2.g(i, "MTU must be between 576 and 9000, got: ").toString());
        }
        this.mtu = i;
        Logger2.logDebug(this, "Set MTU: " + i);
    }

    public final void setRoutingMode(RoutingMode routingMode) {
        this.routingMode = routingMode;
        Logger2.logDebug(this, "Set routing mode: ".concat(routingMode.a()));
    }
}
