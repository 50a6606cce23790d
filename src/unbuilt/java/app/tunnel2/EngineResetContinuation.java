/*
 * Resumes SteeringController.getSignalStrength: it stores the resume value, sets the top bit of
 * state and re-enters getSignalStrength with itself, holding a RecordState probe across
 * suspensions.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import net.alletec.RecordState;

public final class EngineResetContinuation extends ContinuationImpl {
    public RecordState probe;
    public Object result;
    public int state;
    public final SteeringController this$0;

    public EngineResetContinuation(SteeringController steeringController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = steeringController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.getSignalStrength(this);
    }
}
