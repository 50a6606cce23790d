/*
 * Resumes the static TunnelRuntime.tunReadLoop: it stores the delivered value, sets the sign bit
 * of state and re-enters the loop with itself; runtime, buffer, iterator, item and chunk stay on
 * the object between suspensions.
 */
package app.tunnel2;

import java.util.Iterator;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RuntimeReadContinuation extends ContinuationImpl {
    public TunnelRuntime runtime;
    public byte[] buffer;
    public Iterator iterator;
    public Object item;
    public z4.a_2 chunk;
    public Object result;
    public int state;
    public final TunnelRuntime this$0;

    public RuntimeReadContinuation(TunnelRuntime tunnelRuntime, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = tunnelRuntime;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return TunnelRuntime.tunReadLoop(this.this$0, this);
    }
}
