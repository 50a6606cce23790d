/*
 * Resumes the static SrGroupManager.verifyCandidate: result takes the resume value, state gets its
 * top bit set, and the call passes null as the second argument plus this object; engine, runtime
 * and I$0 persist across suspensions.
 */
package app.tunnel2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineContinuation extends ContinuationImpl {
    public SrGroupManager engine;
    public TunnelRuntime runtime;
    public int I$0;
    public Object result;
    public int state;
    public final SrGroupManager this$0;

    public EngineContinuation(SrGroupManager srGroupManager, Continuation continuation) {
        super(continuation);
        this.this$0 = srGroupManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return SrGroupManager.verifyCandidate(this.this$0, null, this);
    }
}
