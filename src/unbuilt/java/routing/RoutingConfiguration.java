/*
 * An immutable value holding every routing, DNS, MTU and encrypted-DNS setting that
 * RoutingConfigManager stores and swaps as one unit. isValid decides whether a configuration may
 * be applied: it checks the custom routes for IPv4 "address/prefix" form only for one mode ordinal
 * and accepts two others unconditionally. toRouteInfoList turns the same route strings into
 * RouteInfo objects, but more leniently. equals, hashCode and toString all cover the same twelve
 * fields. The no-argument constructor supplies the defaults that the manager uses at startup and
 * after errors.
 */
package routing;

import app.vpn.RouteInfo;
import app.vpn.RoutingMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RoutingConfiguration {
    /**
     * Nullable on purpose: null means no override was given, which equals and hashCode treat as a
     * value distinct from false.
     */
    public final Boolean blockEncryptedDnsOverride;
    public final List<String> customRoutes;
    public final RoutingMode mode;
    public final String dnsMode;
    public final String customDns1;
    public final String customDns2;
    public final String mtuMode;
    public final int customMtu;
    public final boolean splitDnsEnabled;
    public final String splitDnsMode;
    public final List<String> splitDnsCustomDomains;
    public final List<String> blockEncryptedDnsHosts;

    public RoutingConfiguration(RoutingMode mode, List<String> customRoutes, String dnsMode, String customDns1, String customDns2, String mtuMode, int customMtu, boolean splitDnsEnabled, String splitDnsMode, List<String> splitDnsCustomDomains, Boolean blockEncryptedDnsOverride, List<String> blockEncryptedDnsHosts) {
        this.mode = mode;
        // The lists are stored as passed, so equality and hashing follow their contents at the
        // time of the call.
        this.customRoutes = customRoutes;
        this.dnsMode = dnsMode;
        this.customDns1 = customDns1;
        this.customDns2 = customDns2;
        this.mtuMode = mtuMode;
        this.customMtu = customMtu;
        this.splitDnsEnabled = splitDnsEnabled;
        this.splitDnsMode = splitDnsMode;
        this.splitDnsCustomDomains = splitDnsCustomDomains;
        this.blockEncryptedDnsOverride = blockEncryptedDnsOverride;
        this.blockEncryptedDnsHosts = blockEncryptedDnsHosts;
    }

    // Converts the "address/prefix" entries into route objects, skipping malformed ones.
    public ArrayList<RouteInfo> toRouteInfoList() {
        ArrayList<RouteInfo> arrayList = new ArrayList<>();
        Iterator<String> it = this.customRoutes.iterator();
        while (it.hasNext()) {
            RouteInfo routeInfo = null;
            try {
                List<String> parts = StringsKt.split(it.next(), new String[]{"/"}, false, 0);
                if (parts.size() == 2) {
                    routeInfo = new RouteInfo((String) parts.get(0), Integer.parseInt((String) parts.get(1)), null, null);
                }
            } catch (Exception ignored) {
            }
            if (routeInfo != null) {
                arrayList.add(routeInfo);
            }
        }
        return arrayList;
    }

    public final int getCustomMtu() {
        return this.customMtu;
    }

    public final String getDnsMode() {
        return this.dnsMode;
    }

    public final String getMtuMode() {
        return this.mtuMode;
    }

    // Custom mode needs at least one route, each a valid IPv4 CIDR entry.
    public boolean isValid() {
        int ordinal = this.mode.ordinal();
        // Ordinals 0 and 1 are valid whatever routes they carry; only ordinal 2 inspects the route
        // list, and any further ordinal throws.
        if (ordinal == 0 || ordinal == 1) {
            return true;
        }
        if (ordinal != 2) {
            throw new NoWhenBranchMatchedException();
        }
        List<String> list = this.customRoutes;
        if (list.isEmpty()) {
            return false;
        }
        if (list.isEmpty()) {
            return true;
        }
        for (String route : list) {
            try {
                List<String> parts = StringsKt.split(route, new String[]{"/"}, false, 0);
                if (parts.size() != 2) {
                    return false;
                }
                String address = (String) parts.get(0);
                int prefixLength = Integer.parseInt((String) parts.get(1));
                List<String> octets = StringsKt.split(address, new String[]{"."}, false, 0);
                if (octets.size() != 4) {
                    return false;
                }
                if (!octets.isEmpty()) {
                    Iterator<String> it = octets.iterator();
                    while (it.hasNext()) {
                        // A non-numeric octet such as "a" throws, and the catch below turns that
                        // into false; "-1" parses but fails the range check.
                        int octet = Integer.parseInt((String) it.next());
                        if (octet < 0 || octet >= 256) {
                            return false;
                        }
                    }
                }
                // Accepted prefix lengths are 0 through 32.
                if (prefixLength < 0 || prefixLength >= 33) {
                    return false;
                }
            } catch (Exception ignored) {
                // A single bad route rejects the whole list; the loop never skips entries.
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoutingConfiguration)) {
            return false;
        }
        RoutingConfiguration routingConfiguration = (RoutingConfiguration) other;
        // Intrinsics.areEqual compares nullable values safely, so two null overrides count as
        // equal.
        if (this.mode != routingConfiguration.mode || !Intrinsics.areEqual(this.customRoutes, routingConfiguration.customRoutes) || !Intrinsics.areEqual(this.dnsMode, routingConfiguration.dnsMode) || !Intrinsics.areEqual(this.customDns1, routingConfiguration.customDns1) || !Intrinsics.areEqual(this.customDns2, routingConfiguration.customDns2) || !Intrinsics.areEqual(this.mtuMode, routingConfiguration.mtuMode) || this.customMtu != routingConfiguration.customMtu || this.splitDnsEnabled != routingConfiguration.splitDnsEnabled || !Intrinsics.areEqual(this.splitDnsMode, routingConfiguration.splitDnsMode) || !Intrinsics.areEqual(this.splitDnsCustomDomains, routingConfiguration.splitDnsCustomDomains) || !Intrinsics.areEqual(this.blockEncryptedDnsOverride, routingConfiguration.blockEncryptedDnsOverride) || !Intrinsics.areEqual(this.blockEncryptedDnsHosts, routingConfiguration.blockEncryptedDnsHosts)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int headHash = androidx.activity.h_2.f(this.mtuMode, androidx.activity.h_2.f(this.customDns2, androidx.activity.h_2.f(this.customDns1, androidx.activity.h_2.f(this.dnsMode, (this.customRoutes.hashCode() + (this.mode.hashCode() * 31)) * 31, 31), 31), 31), 31);
        boolean splitEnabled = this.splitDnsEnabled;
        // Folds in all twelve fields that equals compares, so equal configurations produce equal
        // hashes.
        int result = (this.splitDnsCustomDomains.hashCode() + androidx.activity.h_2.f(this.splitDnsMode, (Boolean.hashCode(splitEnabled) + androidx.activity.h_2.d(this.customMtu, headHash, 31)) * 31, 31)) * 31;
        Boolean override = this.blockEncryptedDnsOverride;
        // A null override contributes 0 to the hash.
        return this.blockEncryptedDnsHosts.hashCode() + ((result + (override == null ? 0 : override.hashCode())) * 31);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("RoutingConfiguration(mode=");
        sb.append(this.mode);
        sb.append(", customRoutes=");
        sb.append(this.customRoutes);
        sb.append(", dnsMode=");
        sb.append(this.dnsMode);
        sb.append(", customDns1=");
        sb.append(this.customDns1);
        sb.append(", customDns2=");
        sb.append(this.customDns2);
        sb.append(", mtuMode=");
        sb.append(this.mtuMode);
        sb.append(", customMtu=");
        sb.append(this.customMtu);
        sb.append(", splitDnsEnabled=");
        sb.append(this.splitDnsEnabled);
        sb.append(", splitDnsMode=");
        sb.append(this.splitDnsMode);
        sb.append(", splitDnsCustomDomains=");
        sb.append(this.splitDnsCustomDomains);
        sb.append(", blockEncryptedDnsOverride=");
        sb.append(this.blockEncryptedDnsOverride);
        sb.append(", blockEncryptedDnsHosts=");
        sb.append(this.blockEncryptedDnsHosts);
        sb.append(')');
        return sb.toString();
    }

    public RoutingConfiguration() {
        // Defaults: mode ALL, no routes or domains, "server" for both DNS and MTU mode, MTU 0,
        // split DNS off, and no encrypted-DNS override.
        this(RoutingMode.ALL, CollectionsKt.emptyList(), "server", "", "", "server", 0, false, "", CollectionsKt.emptyList(), null, CollectionsKt.emptyList());
    }
}
