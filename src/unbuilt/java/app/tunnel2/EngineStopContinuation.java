/*
 * Resumes the static SrGroupManager.awaitRxEvidence2, the same method EngineStartReference
 * invokes, after saving the resume value in result and setting the sign bit of state; engine is
 * kept between suspensions.
 */
package app.tunnel2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineStopContinuation extends ContinuationImpl {
    public SrGroupManager engine;
    public Object result;
    public int state;
    public final SrGroupManager this$0;

    public EngineStopContinuation(SrGroupManager srGroupManager, Continuation continuation) {
        super(continuation);
        this.this$0 = srGroupManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return SrGroupManager.awaitRxEvidence2(this.this$0, this);
    }
}
