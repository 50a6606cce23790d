/*
 * Resumes OrderSyncer.from, saving the resume value and setting the top bit of state before
 * re-entering it with this object.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionContinuation extends ContinuationImpl {
    public OrderSyncer syncer;
    public Object result;
    public int state;
    public final OrderSyncer this$0;

    public SessionContinuation(OrderSyncer orderSyncer, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = orderSyncer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.from(this);
    }
}
