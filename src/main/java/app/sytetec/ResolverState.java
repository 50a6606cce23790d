/*
 * Plain mutable state: two flags and a map from strings to string lists, starting empty.
 */
package app.sytetec;

import java.util.HashMap;

public final class ResolverState {
    public boolean initialized;
    public boolean enabled;
    public final HashMap<String, java.util.List<String>> cache;

    public ResolverState() {
        cache = new HashMap<>();
    }
}
