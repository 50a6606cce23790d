/*
 * Holds a shared b3_2 built from three nulls plus boxing helpers; b(int) and c(long) allocate a
 * new wrapper on every call, so the boxed-value caches are bypassed.
 */
package z3;

import m.b3_2;

public abstract class f_2 {
    public static final b3_2 a;
    public static b3_2 b;

    static {
        b3_2 state = new b3_2(null, null, null);
        a = state;
    }

    public static final Boolean a(boolean z) {
        return z;
    }

    public static final Integer b(int i) {
        return new Integer(i);
    }

    public static final Long c(long j) {
        return new Long(j);
    }
}
