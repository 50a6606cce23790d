/*
 * Resumes SteeringController.fetchSnapshot: it stores the resume value, sets the top bit of state
 * and re-enters fetchSnapshot with itself, keeping an IwanPathMetrics service field across
 * suspensions.
 */
package app.tunnel2;

import app.keepalive2.IwanPathMetrics;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineSyncContinuation extends ContinuationImpl {
    public IwanPathMetrics service;
    public Object result;
    public int state;
    public final SteeringController this$0;

    public EngineSyncContinuation(SteeringController steeringController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = steeringController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.fetchSnapshot(this);
    }
}
