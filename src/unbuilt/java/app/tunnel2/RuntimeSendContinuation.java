/*
 * Resumes TunnelRuntime.writePacket with null as its first argument and this object, after
 * recording the resume value and setting the top bit of state; buffer persists between
 * suspensions.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RuntimeSendContinuation extends ContinuationImpl {
    public TunnelRuntime runtime;
    public byte[] buffer;
    public Object result;
    public int state;
    public final TunnelRuntime this$0;

    public RuntimeSendContinuation(TunnelRuntime tunnelRuntime, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = tunnelRuntime;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.writePacket(null, this);
    }
}
