/*
 * Resumes TunnelRuntime.checkPeerDown, saving the delivered value and setting the sign bit of
 * state before re-entering it with this object.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RuntimeStopContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final TunnelRuntime this$0;

    public RuntimeStopContinuation(TunnelRuntime tunnelRuntime, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = tunnelRuntime;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.checkPeerDown(this);
    }
}
