/*
 * Read-only lookups over a shared AtomicReference holding a list of SRGroup values, each result
 * passed through HeaderParser.copy before it is returned.
 */
package app.tunnel2;

import header.HeaderParser;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.jvm.internal.Intrinsics;
import net.evmevik.SRGroup;

public abstract class StateRegistry {
    public static final AtomicReference states = new AtomicReference<>(u3.p.b);

    /**
     * Returns the first group whose id matches, or null when none does, including on an empty
     * list.
     */
    public static SRGroup findById(int id) {
        // The reference is read once, so the whole search runs over one list even if states is
        // replaced during it.
        Object value = states.get();
        Intrinsics.checkNotNullExpressionValue(value, "get(...)");
        Iterator it = ((Iterable) value).iterator();
        Object next = null;
        while (it.hasNext()) {
            Object candidate = it.next();
            if (((SRGroup) candidate).id == id) {
                next = candidate;
                break;
            }
        }
        SRGroup sRGroup = (SRGroup) next;
        if (sRGroup != null) {
            return HeaderParser.copy(sRGroup);
        }
        return null;
    }

    /**
     * Builds a new ArrayList with one HeaderParser.copy result per group, in list order; an empty
     * list gives an empty ArrayList.
     */
    public static ArrayList snapshot() {
        Object value = states.get();
        Intrinsics.checkNotNullExpressionValue(value, "get(...)");
        Iterable list = (Iterable) value;
        ArrayList arrayList = new ArrayList(u3.j_2.i0(list, 10));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(HeaderParser.copy((SRGroup) it.next()));
        }
        return arrayList;
    }
}
