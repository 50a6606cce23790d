/*
 * Value object with final fields for a local split-tunnel overlay: whether it is on, its mode
 * name, custom domains, an optional drop override, extra secure-DNS hosts and a flag that turns
 * DNS filtering off. Equality and hashing cover every field, so two overlays with the same
 * contents compare equal.
 */
package app.sytetec;

import java.util.List;
import java.util.Objects;

public final class LocalSplitConfig {
    public final boolean enabled;
    public final String  mode;
    public final List<String> customDomains;
    /** When non-null, overrides the active mode's drop_secure_dns. */
    public final Boolean dropOverride;
    /** Merged into the active mode's secure-DNS host list. */
    public final List<String> extraHosts;
    /** Disables the DNS filter for the local overlay. */
    public final boolean dnsDisabled;

    /**
     * The lists are stored as given, with no copy, so later changes to them show through this
     * object and change its hash.
     */
    public LocalSplitConfig(
            boolean enabled,
            String  mode,
            List<String> customDomains,
            Boolean dropOverride,
            List<String> extraHosts,
            boolean dnsDisabled) {
        this.enabled = enabled;
        this.mode = mode;
        this.customDomains = customDomains;
        this.dropOverride = dropOverride;
        this.extraHosts = extraHosts;
        this.dnsDisabled = dnsDisabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalSplitConfig)) return false;
        LocalSplitConfig other = (LocalSplitConfig) o;
        // All six fields are compared; Objects.equals is null-safe, so a null dropOverride equals
        // only another null.
        if (this.enabled != other.enabled) return false;
        if (!Objects.equals(mode, other.mode)) return false;
        if (!Objects.equals(customDomains, other.customDomains)) return false;
        if (!Objects.equals(dropOverride, other.dropOverride)) return false;
        if (!Objects.equals(extraHosts, other.extraHosts)) return false;
        if (dnsDisabled != other.dnsDisabled) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier chain in the same field order as equals; mode,
        // customDomains and extraHosts must be non-null here, while a null dropOverride adds 0.
        int result = Boolean.hashCode(enabled);
        result = 31 * result + mode.hashCode();
        result = 31 * result + customDomains.hashCode();
        result = 31 * result + (dropOverride == null ? 0 : dropOverride.hashCode());
        result = 31 * result + extraHosts.hashCode();
        result = 31 * result + Boolean.hashCode(dnsDisabled);
        return result;
    }

    @Override
    public String toString() {
        return "LocalSplitConfig(enabled=" + enabled + ", mode=" + mode +
                ", customDomains=" + customDomains + ", dropOverride=" + dropOverride +
                ", extraHosts=" + extraHosts + ", dnsDisabled=" + dnsDisabled + ")";
    }
}
