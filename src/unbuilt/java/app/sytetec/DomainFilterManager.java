package app.sytetec;

import app.keepalive.AesCipher;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import logging.AppLog;
import text.emoji.DnsUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Holds the [DomainFilterState] and rebuilds it when [reload] or [rebuild]
 * is called. Stores the raw [DomainFilterConfig] alongside the compiled state
 * so the local-split overlay can be recomposed without losing the
 * app-supplied policy.
 */
public final class DomainFilterManager {

    /**
     * Guards reload so the version check and the config, domain and version fields change as one
     * step; rebuild itself takes no lock.
     */
    public final Object lock = new Object();

    /** Compiled state. Always non-null after construction. */
    public volatile DomainFilterState state;

    /** Most recent raw config from the app. null means none is loaded. */
    public DomainFilterConfig config;
    /**
     * Domain and version of the loaded config; both empty when none is loaded, so any real pair
     * counts as a change.
     */
    public String domain;
    public String version;

    /** Local-only split-tunnel override. null means the overlay is off and
     *  only the app-supplied [config] is in effect. */
    public LocalSplitConfig localOverride;

    public DomainFilterManager() {
        this.state = DnsUtils.noOpState();
        this.domain = "";
        this.version = "";
    }

    /**
     * Install or replace the domain-filter configuration.
     *
     * @return false when the mode is invalid and the filter fails open,
     *         true otherwise (also when the version was unchanged).
     */
    public boolean reload(DomainFilterConfig cfg, String domain, String version) {
        synchronized (lock) {
            // The same domain and version pair is treated as the same config, so a changed payload
            // under an old version is ignored.
            if (this.domain.equals(domain) && this.version.equals(version)) {
                AppLog.INSTANCE.log("info", "domainfilter version unchanged, skipping reload",
                        MapsKt.mapOf(
                                new Pair<>("domain",  domain),
                                new Pair<>("version", version)
                        ));
                return true;
            }

            // Any mode other than "domain_filter" maps to TUNNEL_ALL here, so the next check is
            // what tells "tunnel_all" from an unknown string.
            FilterMode mode = Objects.equals(cfg.mode, "domain_filter") ? FilterMode.DOMAIN_FILTER : FilterMode.TUNNEL_ALL;
            if (mode != FilterMode.DOMAIN_FILTER && !Objects.equals(cfg.mode, "tunnel_all")) {
                // Invalid mode: fail open by clearing the stored config.
                this.config = null;
                this.domain = "";
                this.version = "";
                rebuild();
                AppLog.INSTANCE.log("warn", "domainfilter invalid mode, failing open to tunnel_all",
                        MapsKt.mapOf(new Pair<>("mode", cfg.mode)));
                return false;
            }

            // Only these two rule lists are capped here; rebuild caps them again after the overlay
            // adds custom domains.
            DomainFilterConfig toStore = DomainFilterConfig.withRules(
                    cfg,
                    capRuleList("inclusive", cfg.inclusive),
                    capRuleList("exclusive", cfg.exclusive));

            this.config  = toStore;
            this.domain  = domain;
            this.version = version;
            rebuild();

            AppLog.INSTANCE.log("info", "domainfilter loaded",
                    MapsKt.mapOf(
                            new Pair<>("domain",           domain),
                            new Pair<>("version",          version),
                            new Pair<>("mode",             toStore.mode),
                            new Pair<>("inclusive_rules",  Integer.valueOf(toStore.inclusive.size())),
                            new Pair<>("exclusive_rules",  Integer.valueOf(toStore.exclusive.size())),
                            new Pair<>("drop_secure_dns",  Boolean.valueOf(toStore.dropSecureDns)),
                            new Pair<>("secure_dns_hosts", Integer.valueOf(toStore.secureDnsHosts.size()))
                    ));
            return true;
        }
    }

    /**
     * Recompute [state] from the current `config` + `localOverride`.
     */
    public void rebuild() {
        // Read once into a local so the whole rebuild sees one overlay value even if the field is
        // swapped meanwhile.
        LocalSplitConfig ov = localOverride;
        if (ov == null) {
            // Overlay off: build the state from the raw config alone.
            if (config == null) {
                // With no overlay and no config there is nothing to enforce.
                state = DnsUtils.noOpState();
                return;
            }
            FilterMode mode = Objects.equals(config.mode, "domain_filter") ? FilterMode.DOMAIN_FILTER : FilterMode.TUNNEL_ALL;
            DomainFilterState rules = new DomainFilterState(
                    mode,
                    config.dropSecureDns,
                    true,
                    new AesCipher(mode, config.inclusive, config.exclusive),
                    DnsUtils.toHostSet(config.secureDnsHosts));
            state = rules;
            return;
        }

        // Overlay disabled, or DNS disabled for the overlay: no-op state.
        if (!ov.enabled || ov.dnsDisabled) {
            state = DnsUtils.noOpState();
            return;
        }

        // Start from whatever the app sent; mode stays null when no config
        // is loaded.
        FilterMode mode = null;
        List<String> inclusive = CollectionsKt.emptyList();
        List<String> exclusive = CollectionsKt.emptyList();
        boolean dropSecureDns = false;
        List<String> secureDnsHosts = CollectionsKt.emptyList();
        if (config != null) {
            mode = Objects.equals(config.mode, "domain_filter") ? FilterMode.DOMAIN_FILTER : FilterMode.TUNNEL_ALL;
            inclusive = config.inclusive;
            exclusive = config.exclusive;
            dropSecureDns = config.dropSecureDns;
            secureDnsHosts = config.secureDnsHosts;
        }

        // A null overlay mode throws a NullPointerException here, since a switch on a String
        // dereferences it.
        switch (ov.mode) {
            case "tunnel_all": {
                mode = FilterMode.TUNNEL_ALL;
                inclusive = CollectionsKt.emptyList();
                exclusive = CollectionsKt.emptyList();
                break;
            }
            case "custom": {
                // A tunnel_all config contributes no rules; only the custom
                // domains are used then.
                if (mode == FilterMode.TUNNEL_ALL) {
                    inclusive = CollectionsKt.emptyList();
                    exclusive = CollectionsKt.emptyList();
                }
                // Custom domains always go to the inclusive list; an exclusive list from a
                // domain_filter config is kept beside them.
                inclusive = CollectionsKt.plus(inclusive, ov.customDomains);
                if (inclusive.isEmpty() && exclusive.isEmpty()) {
                    // No rules to apply → fall back to no-op state.
                    state = DnsUtils.noOpState();
                    return;
                }
                mode = FilterMode.DOMAIN_FILTER;
                break;
            }
            case "managed": {
                // With no config the mode is still null here, so "managed" without a config yields
                // TUNNEL_ALL.
                if (mode != FilterMode.DOMAIN_FILTER) {
                    mode = FilterMode.TUNNEL_ALL;
                }
                break;
            }
            default: {
                state = DnsUtils.noOpState();
                return;
            }
        }

        // The local drop_secure_dns override, when set, wins over the value
        // taken from the config.
        Boolean drop = ov.dropOverride;
        if (drop != null) {
            dropSecureDns = drop.booleanValue();
        }
        if (!ov.extraHosts.isEmpty()) {
            // Merge the extra hosts in, skipping blanks and duplicates by
            // normalized host.
            List<String> merged = new ArrayList<>();
            // Dedup is by normalized host, but the first raw spelling is kept, so the later
            // host-set conversion sees the original text.
            HashSet<String> seen = new HashSet<>(secureDnsHosts.size() + ov.extraHosts.size());
            for (String h : CollectionsKt.plus(secureDnsHosts, ov.extraHosts)) {
                String n = DnsUtils.normalizeHost(h);
                if (n.isEmpty()) {
                    continue;
                }
                if (!seen.add(n)) {
                    continue;
                }
                merged.add(h);
            }
            secureDnsHosts = merged;
        }

        // Capping after the merge means custom domains appended past 100000 inclusive entries are
        // dropped.
        inclusive = capRuleList("inclusive", inclusive);
        exclusive = capRuleList("exclusive", exclusive);

        DomainFilterState rules = new DomainFilterState(
                mode,
                dropSecureDns,
                true,
                new AesCipher(mode, inclusive, exclusive),
                DnsUtils.toHostSet(secureDnsHosts));
        state = rules;
    }

    /** Truncates a rule list to 100000 entries, logging a warning when it does. */
    public static List<String> capRuleList(String name, List<String> rules) {
        // Returns the same list when within the cap; subList beyond it is a view of the caller's
        // list, not a copy.
        if (rules.size() <= 100000) {
            return rules;
        }
        AppLog.INSTANCE.log("warn", "domainfilter rule list exceeds cap, truncating",
                MapsKt.mapOf(
                        new Pair<>("list",     name),
                        new Pair<>("received", Integer.valueOf(rules.size())),
                        new Pair<>("cap",      Integer.valueOf(100000))
                ));
        return rules.subList(0, 100000);
    }

}
