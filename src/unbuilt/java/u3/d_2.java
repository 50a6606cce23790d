/*
 * An AbstractList base whose size() comes from f() and whose remove(int) hands off to g(index),
 * returning whatever g returns.
 */
package u3;

import java.util.AbstractList;
import java.util.List;

public abstract class d_2 extends AbstractList
    implements List, i4.a_2
{
    public abstract int f();

    public abstract Object g(int index);

        @Override
    public final Object remove(int index)
    {
        return this.g(index);
    }

        @Override
    public final int size()
    {
        return this.f();
    }
}
