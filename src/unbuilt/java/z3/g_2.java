/*
 * Base that pins its context to x3.i.b: the constructor throws IllegalArgumentException for a
 * non-null continuation with any other context, and getContext() always returns x3.i.b.
 */
package z3;

public abstract class g_2 extends a_2 {
    public g_2(x3.c_2 continuation) {
        super(continuation);
        if (continuation != null && continuation.getContext() != x3.i.b) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public final x3.h_2 getContext() {
        return x3.i.b;
    }
}
