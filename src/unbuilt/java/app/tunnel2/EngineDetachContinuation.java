/*
 * Resumes SteeringController.getPendingCount: saves the resume value in result, sets the sign bit
 * of state and calls getPendingCount with itself, keeping an engine field between suspensions.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineDetachContinuation extends ContinuationImpl {
    public SrGroupManager engine;
    public Object result;
    public int state;
    public final SteeringController this$0;

    public EngineDetachContinuation(SteeringController steeringController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = steeringController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.getPendingCount(this);
    }
}
