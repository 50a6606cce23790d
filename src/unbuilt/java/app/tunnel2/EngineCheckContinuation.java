/*
 * Resumes SrGroupManager.onStopActive2 by saving the delivered value in result, setting the sign
 * bit of state and passing itself back in; engine and probe stay on the object between
 * suspensions.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineCheckContinuation extends ContinuationImpl {
    public SrGroupManager engine;
    public h4.o_2 probe;
    public Object result;
    public int state;
    public final SrGroupManager this$0;

    public EngineCheckContinuation(SrGroupManager srGroupManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = srGroupManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.onStopActive2(this);
    }
}
