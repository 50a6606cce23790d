/*
 * Takes shallow copies of four HashMaps from source, so later puts into the source maps are not
 * seen here.
 */
package crypto.registry;

import java.util.HashMap;

public final class PrimitiveRegistryMaps {
    public final HashMap keyCreators;
    public final HashMap keyDerivers;
    public final HashMap keyManagers;
    public final HashMap primitives;

    public PrimitiveRegistryMaps(a2.p source) {
        this.primitives = new HashMap((HashMap) source.b);
        this.keyManagers = new HashMap((HashMap) source.c);
        this.keyCreators = new HashMap((HashMap) source.d);
        this.keyDerivers = new HashMap((HashMap) source.e);
    }
}
