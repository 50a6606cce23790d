package app.sytetec;

import app.keepalive.AesCipher;

import java.util.Set;

/**
 * An immutable snapshot; a new state is built on each change rather than modified in place.
 */
public final class DomainFilterState {

    /** Active mode. */
    public final FilterMode mode;
    /** The drop_secure_dns value in effect for this state. */
    public final boolean enabled;
    /** Set on states compiled from a config. */
    public final boolean activeEnforcement;
    /** Compiled rule set. */
    public final AesCipher rules;
    /** Normalized secure-DNS host set. */
    public final Object secureDnsHosts;

    /**
     * Pass true for activeEnforcement on every state rebuild compiles.
     */
    public DomainFilterState(
            FilterMode mode,
            boolean enabled,
            boolean activeEnforcement,
            AesCipher rules,
            Set<String> secureDnsHosts) {
        this.mode = mode;
        this.enabled = enabled;
        this.activeEnforcement = activeEnforcement;
        this.rules = rules;
        this.secureDnsHosts = secureDnsHosts;
    }
}
