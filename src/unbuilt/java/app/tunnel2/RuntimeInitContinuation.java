/*
 * Resumes TunnelRuntime.tryDeliver with null as its first argument and this object, after saving
 * the delivered value and setting the top bit of state.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RuntimeInitContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final TunnelRuntime this$0;

    public RuntimeInitContinuation(TunnelRuntime tunnelRuntime, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = tunnelRuntime;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.tryDeliver(null, this);
    }
}
