/*
 * Resumes SteeringController.getQueueDepth: invokeSuspend records the delivered value in result,
 * sets the top bit of state and calls getQueueDepth again with this object, which also keeps an
 * engine reference across suspensions.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineAttachContinuation extends ContinuationImpl {
    public SrGroupManager engine;
    public Object result;
    public int state;
    public final SteeringController this$0;

    public EngineAttachContinuation(SteeringController steeringController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = steeringController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.getQueueDepth(this);
    }
}
