/*
 * Resumes SteeringController.getLatencyMs: the delivered value goes into result, the sign bit of
 * state is set, and getLatencyMs is called again with this object, whose probe field survives
 * between suspensions.
 */
package app.tunnel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import net.alletec.RecordState;

public final class EngineReloadContinuation extends ContinuationImpl {
    public RecordState probe;
    public Object result;
    public int state;
    public final SteeringController this$0;

    public EngineReloadContinuation(SteeringController steeringController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = steeringController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.getLatencyMs(this);
    }
}
