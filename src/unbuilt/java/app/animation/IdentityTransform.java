/*
 * Passes the domain filter configuration through unchanged, returning the same object it receives.
 */
package app.animation;

public final class IdentityTransform implements DomainTransform {
    @Override
    public final DomainFilterConfig apply(DomainFilterConfig config) {
        return config;
    }
}
