/*
 * Base for suspendable steps that carry a coroutine context and wrap themselves for dispatch on
 * demand. intercepted() builds a w4.g_2 wrapper when the context holds an element under x3.d_2.b
 * and caches it. releaseIntercepted() inspects that wrapper and then replaces the cache with
 * b_2.b, so release belongs after the last use of intercepted().
 */
package z3;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import r4.k_2;
import r4.y_2;

public abstract class c_2 extends a_2 {
    private transient x3.c_2 intercepted;
    private final x3.h_2 _context;

    public c_2(x3.c_2 continuation, x3.h_2 coroutineContext) {
        super(continuation);
        this._context = coroutineContext;
    }

    @Override
    public x3.h_2 getContext() {
        x3.h_2 coroutineContext = this._context;
        h4.h_2.b(coroutineContext);
        return coroutineContext;
    }

    public final x3.c_2 intercepted() {
        x3.c_2 dispatchedContinuation = this.intercepted;
        if (dispatchedContinuation == null) {
            x3.h_2 context = getContext();
            x3.e_2 interceptor = (x3.e_2) context.i(x3.d_2.b);
            if (interceptor != null) {
                // The element is cast to r4.y_2 and passed to the wrapper; a context without one
                // leaves this object as its own intercepted form.
                y_2 dispatcher = (y_2) interceptor;
                dispatchedContinuation = new w4.g_2(dispatcher, this);
            } else {
                dispatchedContinuation = this;
            }
            this.intercepted = dispatchedContinuation;
        }
        return dispatchedContinuation;
    }

    @Override
    public void releaseIntercepted() {
        k_2 cancellable;
        x3.c_2 continuation = this.intercepted;
        if (continuation != null && continuation != this) {
            x3.h_2 context = getContext();
            x3.f_2 interceptor = context.i(x3.d_2.b);
            h4.h_2.b(interceptor);
            w4.g_2 dispatchedContinuation = (w4.g_2) continuation;
            AtomicReferenceFieldUpdater updater;
            do {
                // Busy-waits while the wrapper's field, read through w4.g_2.i, still holds
                // w4.a_2.d, then acts on whatever value has replaced it.
                updater = w4.g_2.i;
            } while (updater.get(dispatchedContinuation) == w4.a_2.d);
            Object state = updater.get(dispatchedContinuation);
            if (state instanceof k_2) {
                cancellable = (k_2) state;
            } else {
                cancellable = null;
            }
            if (cancellable != null) {
                cancellable.m();
            }
        }
        // Storing b_2.b instead of null means a later intercepted() returns that value rather than
        // building a new wrapper.
        this.intercepted = b_2.b;
    }

    public c_2(x3.c_2 continuation) {
        // Without an explicit context, the parent continuation's context is used; a null parent
        // leaves the context null.
        this(continuation, continuation != null ? continuation.getContext() : null);
    }
}
