/*
 * Resumes TunnelRuntime.shutdown, passing null as the first argument and this object; the resume
 * value goes into result2, leaving the separate result field for the method's own use, and state
 * gets its sign bit set.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RuntimeCloseContinuation extends ContinuationImpl {
    public TunnelRuntime runtime;
    public Object result;
    public z4.d_2 channel;
    public Object result2;
    public int state;
    public final TunnelRuntime this$0;

    public RuntimeCloseContinuation(TunnelRuntime tunnelRuntime, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = tunnelRuntime;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result2 = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.shutdown(null, this);
    }
}
