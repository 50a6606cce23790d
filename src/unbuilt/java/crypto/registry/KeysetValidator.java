/*
 * Checks a keyset by turning every key in the lists held in keyset.c into a d2.b_2 entry of
 * status, id, shortened type URL and name. It then requires the primary key's id, when there is
 * one, to equal some entry's b field. Any failure surfaces as IllegalStateException.
 */
package crypto.registry;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class KeysetValidator {
    public static final a1.r_2 sharedCache = new a1.r_2(6);

    public static void validateKeyset(a1.b_2 keyset) {
        ArrayList mutableList = new ArrayList();
        d2.a_2 keysetDefaults = d2.a_2.b;
        Iterator iterator = ((ConcurrentHashMap) keyset.c).values().iterator();
        while (iterator.hasNext()) {
            for (t1.k_2 key : (List<t1.k_2>) iterator.next()) {
                t1.f_2 keyStatus;
                // Only ordinals 1 to 3 map to a status. Ordinal 0 or any other value throws
                // IllegalStateException directly, outside the try below.
                switch (key.d.ordinal()) {
                    case 1:
                        keyStatus = t1.f_2.c;
                        break;
                    case 2:
                        keyStatus = t1.f_2.d;
                        break;
                    case 3:
                        keyStatus = t1.f_2.e;
                        break;
                    default:
                        throw new IllegalStateException("Unknown key status");
                }
                String typeUrl = key.g;
                if (typeUrl.startsWith("type.googleapis.com/google.crypto.")) {
                    // 34 is the length of the prefix tested just above, so only the part after
                    // that prefix remains.
                    typeUrl = typeUrl.substring(34);
                }
                mutableList.add(new d2.b_2(keyStatus, key.f, typeUrl, key.e.name()));
            }
        }
        t1.k_2 keysetKey = (t1.k_2) keyset.b;
        // A null keyset.b means there is no primary key, and the presence check below is skipped.
        Integer keyId = keysetKey != null ? keysetKey.f : null;
        try {
            // The primary key, if set, must be one of the collected entries.
            if (keyId != null) {
                int id = keyId;
                Iterator entryIterator = mutableList.iterator();
                while (true) {
                    if (!entryIterator.hasNext()) {
                        throw new GeneralSecurityException("primary key ID is not present in entries");
                    } else if (((d2.b_2) entryIterator.next()).b == id) {
                        break;
                    }
                }
            }
            Collections.unmodifiableList(mutableList);
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception, so callers see an unchecked IllegalStateException with
            // the original exception as its cause.
            throw new IllegalStateException(e);
        }
    }
}
