/*
 * Holds the active routing configuration in memory and converts it to and from a flat settings map
 * with string keys. updateFromFlutterSettings reads each key with a type check, falling back to a
 * default when a value is missing or has the wrong type. It builds an immutable
 * RoutingConfiguration and hands it to applyConfig, which swaps it in only if isValid accepts it.
 * getConfig and getConfigMap read the current object under the same lock, so readers see either
 * the old or the new configuration whole, never a mix.
 */
package routing;

import app.vpn.RoutingMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class RoutingConfigManager {
    /**
     * Replaced as a whole and never mutated; volatile plus the lock ensure a reader on another
     * thread sees the latest fully built object.
     */
    public volatile RoutingConfiguration config;
    /**
     * Guards both the read in getConfig and the write in applyConfig.
     */
    public final Object lock = new Object();

    public RoutingConfigManager() {
        // Starts from the default configuration, so getConfig never returns null even before any
        // settings arrive.
        this.config = new RoutingConfiguration();
    }

    // Turns a list value from the settings map into trimmed, non-blank strings.
    public static List<String> parseStringList(Object obj) {
        // Anything that is not a List, including null or a single string, yields an empty list
        // rather than an error.
        List listValue = obj instanceof List ? (List) obj : null;
        if (listValue == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList<String> trimmedItems = new ArrayList<>();
        for (Object item : listValue) {
            // Null elements are dropped, and non-string elements are kept as their toString form;
            // for example [" a.com ", "", null, 5] becomes ["a.com", "5"].
            String string = item == null ? null : item.toString();
            if (string != null) {
                trimmedItems.add(StringsKt.trim(string).toString());
            }
        }
        ArrayList<String> nonBlankItems = new ArrayList<>();
        for (String entry : trimmedItems) {
            if (!StringsKt.isBlank(entry)) {
                nonBlankItems.add(entry);
            }
        }
        return nonBlankItems;
    }

    public final RoutingConfiguration getConfig() {
        RoutingConfiguration routingConfiguration;
        try {
            LogHelper.logDebug(this, "Retrieving current routing configuration from memory");
            // Only the reference read is locked; the logging afterwards works on the captured
            // object, so a concurrent swap cannot change it mid-read.
            synchronized (this.lock) {
                routingConfiguration = this.config;
            }
            LogHelper.logDebugData(this, "Retrieved routing configuration from memory", MapsKt.mapOf(new Pair("mode", routingConfiguration.mode.getValue()), new Pair("custom_routes_count", Integer.valueOf(routingConfiguration.customRoutes.size())), new Pair("custom_routes", routingConfiguration.customRoutes.toString())));
        } catch (Exception e) {
            String message = e.getMessage();
            LogHelper.logError(this, "Exception retrieving routing configuration, returning defaults", MapsKt.mapOf(new Pair("error", message == null ? "unknown" : message)), null);
            // Any failure, including one thrown while logging, falls back to a fresh default
            // configuration instead of propagating.
            routingConfiguration = new RoutingConfiguration();
        }
        return routingConfiguration;
    }

    public final Map<String, Object> getConfigMap() {
        RoutingConfiguration current = getConfig();
        int customMtu = current.getCustomMtu();
        // Unset MTU is reported as 1400.
        if (customMtu <= 0) {
            customMtu = 1400;
        }
        // Routes are rejoined with "," and a limit of -1, which means no truncation, so the output
        // matches the comma-separated form that updateFromFlutterSettings parses.
        return MapsKt.mapOf(new Pair("mode", current.mode.getValue()), new Pair("custom_routes", CollectionsKt.joinToString(current.customRoutes, ",", "", "", -1, "...", null)), new Pair("dns_mode", current.getDnsMode()), new Pair("custom_dns1", current.customDns1), new Pair("custom_dns2", current.customDns2), new Pair("mtu_mode", current.getMtuMode()), new Pair("custom_mtu", Integer.valueOf(customMtu)), new Pair("split_dns_enabled", Boolean.valueOf(current.splitDnsEnabled)), new Pair("split_dns_mode", current.splitDnsMode), new Pair("split_dns_custom_domains", current.splitDnsCustomDomains), new Pair("block_encrypted_dns_override", current.blockEncryptedDnsOverride), new Pair("block_encrypted_dns_hosts", current.blockEncryptedDnsHosts));
    }

    public final boolean updateFromFlutterSettings(Map<String, ? extends Object> settings) {
        List<String> customRoutes;
        Boolean blockEncryptedDnsOverride;
        try {
            // Each field below is read on its own; a missing key or a value of the wrong type
            // falls back to that field's default instead of rejecting the whole update.
            LogHelper.logVerbose(this, "Updating routing configuration from Flutter settings", MapsKt.mapOf(new Pair("settings", settings.toString())));
            Object modeValue = settings.get("mode");
            if (!(modeValue instanceof String)) {
                modeValue = null;
            }
            String modeName = (String) modeValue;
            // Locale.ROOT keeps lowercasing independent of the device locale, so "IPFilter" always
            // matches "ipfilter".
            String lowerCase = (modeName == null ? "all" : modeName).toLowerCase(Locale.ROOT);
            // Any other value, including an unknown name such as "split", silently selects ALL.
            RoutingMode routingMode = lowerCase.equals("ipfilter") ? RoutingMode.IPFILTER : lowerCase.equals("custom") ? RoutingMode.CUSTOM : RoutingMode.ALL;
            Object routesValue = settings.get("custom_routes");
            if (!(routesValue instanceof String)) {
                routesValue = null;
            }
            String routesText = (String) routesValue;
            if (routesText == null) {
                routesText = "";
            }
            if (StringsKt.isBlank(routesText)) {
                customRoutes = CollectionsKt.emptyList();
            } else {
                List<String> routeParts = StringsKt.split(routesText, new String[]{","}, false, 0);
                ArrayList<String> trimmedRoutes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(routeParts, 10));
                Iterator<String> it = routeParts.iterator();
                while (it.hasNext()) {
                    trimmedRoutes.add(StringsKt.trim(it.next()).toString());
                }
                ArrayList<String> nonBlankRoutes = new ArrayList<>();
                for (String route : trimmedRoutes) {
                    if (!StringsKt.isBlank(route)) {
                        nonBlankRoutes.add(route);
                    }
                }
                customRoutes = nonBlankRoutes;
            }
            Object dnsModeValue = settings.get("dns_mode");
            if (!(dnsModeValue instanceof String)) {
                dnsModeValue = null;
            }
            String dnsMode = (String) dnsModeValue;
            if (dnsMode == null) {
                dnsMode = "server";
            }
            Object customDns1Value = settings.get("custom_dns1");
            if (!(customDns1Value instanceof String)) {
                customDns1Value = null;
            }
            String customDns1 = (String) customDns1Value;
            if (customDns1 == null) {
                customDns1 = "";
            }
            Object customDns2Value = settings.get("custom_dns2");
            if (!(customDns2Value instanceof String)) {
                customDns2Value = null;
            }
            String customDns2 = (String) customDns2Value;
            if (customDns2 == null) {
                customDns2 = "";
            }
            Object mtuModeValue = settings.get("mtu_mode");
            if (!(mtuModeValue instanceof String)) {
                mtuModeValue = null;
            }
            String mtuMode = (String) mtuModeValue;
            if (mtuMode == null) {
                mtuMode = "server";
            }
            Object customMtuValue = settings.get("custom_mtu");
            if (!(customMtuValue instanceof Number)) {
                customMtuValue = null;
            }
            Number number = (Number) customMtuValue;
            // Any Number is accepted and truncated by intValue, so 1380.9 becomes 1380; a missing
            // MTU becomes 0, which getConfigMap reports as 1400.
            int customMtu = number != null ? number.intValue() : 0;
            Object splitDnsEnabledValue = settings.get("split_dns_enabled");
            if (!(splitDnsEnabledValue instanceof Boolean)) {
                splitDnsEnabledValue = null;
            }
            Boolean bool = (Boolean) splitDnsEnabledValue;
            boolean splitDnsEnabled = bool == null ? false : bool.booleanValue();
            Object splitDnsModeValue = settings.get("split_dns_mode");
            if (!(splitDnsModeValue instanceof String)) {
                splitDnsModeValue = null;
            }
            String splitDnsMode = (String) splitDnsModeValue;
            if (splitDnsMode == null) {
                splitDnsMode = "";
            }
            List<String> splitDnsCustomDomains = parseStringList(settings.get("split_dns_custom_domains"));
            // Absent or non-boolean override stays null.
            if (settings.containsKey("block_encrypted_dns_override")) {
                Object overrideValue = settings.get("block_encrypted_dns_override");
                if (!(overrideValue instanceof Boolean)) {
                    overrideValue = null;
                }
                blockEncryptedDnsOverride = (Boolean) overrideValue;
            } else {
                blockEncryptedDnsOverride = null;
            }
            // The result is whatever applyConfig returns, so invalid routes for the checked mode
            // give false and the previous configuration stays active.
            return applyConfig(new RoutingConfiguration(routingMode, customRoutes, dnsMode, customDns1, customDns2, mtuMode, customMtu, splitDnsEnabled, splitDnsMode, splitDnsCustomDomains, blockEncryptedDnsOverride, parseStringList(settings.get("block_encrypted_dns_hosts"))));
        } catch (Exception e) {
            String message = e.getMessage();
            LogHelper.logError(this, "Exception updating routing configuration from Flutter", MapsKt.mapOf(new Pair("error", message == null ? "unknown" : message), new Pair("settings", settings.toString())), null);
            // On an exception the stored configuration is left unchanged.
            return false;
        }
    }

    public final boolean applyConfig(RoutingConfiguration newConfig) {
        boolean updated = false;
        try {
            LogHelper.logVerbose(this, "Updating routing configuration in memory", MapsKt.mapOf(new Pair("mode", newConfig.mode.getValue()), new Pair("custom_routes_count", Integer.valueOf(newConfig.customRoutes.size()))));
            // Validation happens before the lock is taken, so a rejected configuration never
            // becomes visible to readers.
            if (!newConfig.isValid()) {
                LogHelper.logWarning(this, "Invalid routing configuration rejected", MapsKt.mapOf(new Pair("mode", newConfig.mode.getValue()), new Pair("routes", newConfig.customRoutes.toString())), null);
                return false;
            }
            // The whole object is swapped in one assignment, so readers get either the old or the
            // new configuration, never a partial one.
            synchronized (this.lock) {
                this.config = newConfig;
            }
            LogHelper.logVerbose(this, "Routing configuration updated successfully in memory", MapsKt.mapOf(new Pair("mode", newConfig.mode.getValue()), new Pair("custom_routes", newConfig.customRoutes.toString())));
            updated = true;
        } catch (Exception e) {
            String message = e.getMessage();
            LogHelper.logError(this, "Exception updating routing configuration", MapsKt.mapOf(new Pair("error", message == null ? "unknown" : message)), null);
        }
        return updated;
    }
}
