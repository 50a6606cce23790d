package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumes SteeringController.verifyEntry, passing 0 for both int arguments plus this object after
 * saving the resume value and setting the sign bit of state; label is a separate field and is left
 * unchanged here.
 */
public final class EngineRunContinuation extends ContinuationImpl {
    public SteeringController engine;
    public SrGroupManager manager;
    public int label;
    public Object result;
    public int restarts;
    public int state;
    public final SteeringController this$0;

    public EngineRunContinuation(SteeringController steeringController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = steeringController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.verifyEntry(0, 0, this);
    }
}
