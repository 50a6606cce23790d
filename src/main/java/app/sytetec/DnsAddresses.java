/*
 * Holds the fallback IPv4 resolvers and cleans address lists, with each address held as a
 * big-endian 32-bit integer.
 */
package app.sytetec;

import kotlin.collections.ArraysKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class DnsAddresses {
    // Fallback upstream resolvers: 8.8.8.8 and 9.9.9.9.
    public static final List<Integer> defaultAddresses = ArraysKt.asList(new Integer[]{
        134744072,                                      // 0x08080808 = 8.8.8.8
        151587081                                       // 0x09090909 = 9.9.9.9
    });


    public static ArrayList<Integer> filterAddresses(List<Integer> addrs) {
        // Drop loopback (127.0.0.0/8), the wildcard 0.0.0.0, and any duplicates.
        ArrayList<Integer> out = new ArrayList<>(addrs.size());
        HashSet<Integer> seen = new HashSet<Integer>(addrs.size());
        Iterator<Integer> it = addrs.iterator();
        while (it.hasNext()) {
            int a = ((Number) it.next()).intValue();
            int firstOctet = (a >>> 24) & 0xFF;
            if (firstOctet == 127) continue;
            if (a == 0) continue;
            if (seen.add(Integer.valueOf(a))) out.add(Integer.valueOf(a));
        }
        return out;
    }
}
