/*
 * A read-only, index-based view over a range of another c_2. It stores the parent list, the start
 * offset and the range length, and maps each index into the parent without copying.
 */
package u3;

import kotlin.jvm.internal.Intrinsics;

import java.util.RandomAccess;

public final class b_2 extends c_2 implements RandomAccess
{
    public final c_2 b;
    public final int c;
    public final int d;

    public b_2(c_2 list, int fromIndex, int toIndex)
    {
        super();
        Intrinsics.checkNotNullParameter(list, "list");
        this.b = list;
        this.c = fromIndex;

        int listSize = list.f();
        q0.d_2.l(fromIndex, toIndex, listSize);
        // d is the view length; for example, fromIndex 2 and toIndex 5 give 3.
        this.d = toIndex - fromIndex;
    }

    @Override
    public final int f() {
        return this.d;
    }

    @Override
    public final Object get(int index) {
        // Bounds are checked against the view length d, not against the parent's size.
        int size = this.d;
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(androidx.activity.h_2.i("index: ", index, ", size: ", size));
        } else {
            // Index 0 maps to parent index c, so with c = 2, get(1) reads parent element 3.
            return this.b.get(this.c + index);
        }
    }
}
