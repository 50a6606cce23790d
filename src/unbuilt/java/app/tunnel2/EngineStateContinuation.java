/*
 * Resumes the static SrGroupManager.onAttemptStart2: it records the delivered value, sets the top
 * bit of state and calls it with the owning manager, null as the second argument and this object.
 */
package app.tunnel2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineStateContinuation extends ContinuationImpl {
    public SrGroupManager engine;
    public Object result;
    public int state;
    public final SrGroupManager this$0;

    public EngineStateContinuation(SrGroupManager srGroupManager, Continuation continuation) {
        super(continuation);
        this.this$0 = srGroupManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return SrGroupManager.onAttemptStart2(this.this$0, null, this);
    }
}
