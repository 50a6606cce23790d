/*
 * A read-only List base: subclasses supply the element count through f() and the elements through
 * get and iteration. The add, addAll, clear, remove, removeAll, retainAll and set overrides all
 * throw UnsupportedOperationException. contains, indexOf, lastIndexOf, equals and hashCode are
 * built on iterator() and listIterator(). subList returns a b_2 view that reads through to this
 * list. equals and hashCode follow the java.util.List rules, so instances compare correctly with
 * any other List.
 */
package u3;

import app.keepalive2.FunctionAdapter;
import kotlin.jvm.internal.CollectionToArray;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class c_2 implements List, Collection, i4.a_2 {
    /**
     * f() is the element count; size() and isEmpty() both rely on it.
     */
    public abstract int f();

    @Override
    public final void add(int index, Object element) {
        // The mutators are final, so a subclass cannot make this list writable through these
        // methods.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean addAll(int index, Collection elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean addAll(Collection elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public boolean contains(Object element) {
        // An empty list returns at once. Otherwise this is a linear scan using
        // Intrinsics.areEqual, which treats two nulls as equal.
        if (this.isEmpty()) {
            return false;
        } else {
            Iterator iterator = this.iterator();
            while (iterator.hasNext()) {
                if (Intrinsics.areEqual(iterator.next(), element)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final boolean containsAll(Collection elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        // An empty argument is contained in any list, even an empty one. Each other element costs
        // a full contains scan, so checking m elements against n entries is O(n·m).
        if (elements.isEmpty()) {
            return true;
        } else {
            Iterator iterator = elements.iterator();
            while (iterator.hasNext()) {
                if (!this.contains(iterator.next())) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this)
            return true;
        // Any List can be equal, not only c_2 instances.
        if (!(other instanceof List))
            return false;
        Collection collection = (Collection) other;
        Intrinsics.checkNotNullParameter(collection, "other");
        // Sizes are compared first, so the paired walk below never moves the other iterator past
        // its end.
        if (this.size() != collection.size()) {
            return false;
        }
        Iterator otherIterator = collection.iterator();
        Iterator iterator = this.iterator();
        while (iterator.hasNext()) {
            if (!Intrinsics.areEqual(iterator.next(), otherIterator.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = 1;
        Iterator iterator = this.iterator();

        while(iterator.hasNext()) {
            Object element = iterator.next();
            // This is the java.util.List hash formula. For [a, null] the result is 31*(31*1 +
            // a.hashCode()) + 0.
            hashCode = 31 * hashCode + (element != null ? element.hashCode() : 0);
        }

        return hashCode;
    }

    @Override
    public int indexOf(Object element) {
        // Returns the first matching position, or -1 if none matches; for [x, y, x], indexOf(x) is
        // 0.
        int index = 0;
        Iterator iterator = this.iterator();

        while(iterator.hasNext()) {
            if (Intrinsics.areEqual(iterator.next(), element)) {
                return index;
            }
            ++index;
        }

        return -1;
    }

    @Override
    public boolean isEmpty() {
        return this.f() == 0;
    }

    @Override
    public Iterator iterator() {
        return new c5.g_2(6,this);
    }

    @Override
    public int lastIndexOf(Object element) {
        // The iterator starts at size() and walks backward. By the ListIterator contract,
        // nextIndex() after a matching previous() is the match's index: for [x, y, x],
        // lastIndexOf(x) gives 2.
        ListIterator iterator = this.listIterator(this.size());

        do {
            if (!iterator.hasPrevious())
                return -1;
        } while(!Intrinsics.areEqual(iterator.previous(), element));

        return iterator.nextIndex();
    }

    @Override
    public ListIterator listIterator() {
        return new a_2(this, 0);
    }

    @Override
    public ListIterator listIterator(int index) {
        return new a_2(this, index);
    }

    @Override
    public final Object remove(int index) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean remove(Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean removeAll(Collection elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean retainAll(Collection elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final int size() {
        return this.f();
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        // The view stores this list and fromIndex, and computes its length from the two bounds.
        return (List)(new b_2(this, fromIndex, toIndex));
    }

    @Override
    public final Object[] toArray() {
        return CollectionToArray.toArray(this);
    }

    @Override
    public final Object[] toArray(Object[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        return CollectionToArray.toArray(this, array);
    }

    @Override
    public final String toString() {
        return h_2.r0(this, ", ", "[", "]", new FunctionAdapter(2, this), 24);
    }
}
