/*
 * Key made of a link count and exactly six int link slots. Equality and hashing use the array's
 * contents, so two keys with the same links match in hash maps.
 */
package net.alletec;

import java.util.Arrays;

public final class RxsmKey {
    public final byte linkCnt;
    public final int[] links;

    public RxsmKey(byte linkCnt, int[] links) {
        this.linkCnt = linkCnt;
        // The array is stored without a copy, so a later write by the caller changes this key's
        // equality and hash.
        this.links = links;
        // A wrong length makes the constructor throw even though the fields are already set, and a
        // null array throws NullPointerException here. linkCnt is not checked against the slots.
        if (links.length != 6) {
            String s = "RxsmKey.links must have exactly 6 slots, got " + links.length;
            throw new IllegalArgumentException(s.toString());
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RxsmKey)) {
            return false;
        }
        RxsmKey other = (RxsmKey) o;
        byte otherLinkCnt = other.linkCnt;
        if (this.linkCnt != otherLinkCnt) {
            return false;
        }
        // Arrays.equals compares element by element, not by identity.
        return Arrays.equals(links, other.links);
    }

    @Override
    public final int hashCode() {
        int linkCntHash = Byte.hashCode(linkCnt) * 31;
        // Arrays.hashCode depends only on the contents, which keeps the hash consistent with
        // equals.
        return Arrays.hashCode(links) + linkCntHash;
    }

    @Override
    public final String toString() {
        // The count and the links are printed as unsigned values.
        StringBuilder joined = new StringBuilder("[");
        for (int i = 0; i < links.length; i++) {
            if (i > 0) {
                joined.append(",");
            }
            // Masking widens each link to an unsigned long, so -1 prints as 4294967295.
            joined.append(links[i] & 0xFFFFFFFFL);
        }
        joined.append("]");
        return "RxsmKey(linkCnt=" + (linkCnt & 0xFF) + ", links=" + joined + ")";
    }
}
