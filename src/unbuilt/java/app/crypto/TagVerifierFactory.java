/*
 * Builds TagVerifier instances from a primitive set after checking that each entry holding
 * MacKeyParams carries the output prefix its parameters expect. Any mismatch aborts creation with
 * a GeneralSecurityException. Both class accessors report t1.j_2, the interface TagVerifier
 * implements.
 */
package app.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public final class TagVerifierFactory implements t1.m_2 {
    public static final Logger LOGGER;
    public static final byte[] LEGACY_SUFFIX;
    public static final TagVerifierFactory INSTANCE;

    @Override
    public final Class a() {
        return t1.j_2.class;
    }

    @Override
    public final Class c() {
        return t1.j_2.class;
    }

    @Override
    public final Object b(final a1.b_2 primitiveSet) throws GeneralSecurityException {
        // Walks every list in the set's prefix map; entries whose key is not MacKeyParams pass
        // through unchecked.
        final ConcurrentHashMap prefixMap = (ConcurrentHashMap) primitiveSet.c;
        final Collection<List<t1.k_2>> values = prefixMap.values();
        for (final List<t1.k_2> entryList : values) {
            for (final t1.k_2 entry : entryList) {
                final t1.b_2 key = entry.h;
                if (key instanceof MacKeyParams) {
                    final MacKeyParams macParams = (MacKeyParams) key;
                    final byte[] outputPrefix = entry.c;
                    // The prefix is copied before h2.a_2.a wraps it; a null prefix is passed on as
                    // null.
                    final h2.a_2 prefix = h2.a_2.a(outputPrefix == null ? null : Arrays.copyOf(outputPrefix, outputPrefix.length));
                    if (!prefix.equals(macParams.getParameters())) {
                        throw new GeneralSecurityException("Mac Key with parameters " + macParams.getOutputFormat() + " has wrong output prefix (" + macParams.getParameters() + ") instead of (" + prefix + ")");
                    }
                }
            }
        }
        return new TagVerifier(primitiveSet);
    }

    static {
        LOGGER = Logger.getLogger(TagVerifierFactory.class.getName());
        // A single zero byte, which TagVerifier applies to the messages of LEGACY entries.
        LEGACY_SUFFIX = new byte[] { 0 };
        INSTANCE = new TagVerifierFactory();
    }
}
