/*
 * Resumes TunnelSession.runWithIoContext with a null first argument and this object, after
 * recording the result and setting the sign bit of happy.
 */
package app.tunnel;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RunWithIoContextContinuation extends ContinuationImpl {
    public Object result;
    public int happy;
    public final TunnelSession session;

    public RunWithIoContextContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        final Object outcome = this.session.runWithIoContext(null, this);
        // Only a completed outcome is wrapped in t3.h_2; the suspension marker is returned as it
        // came.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new t3.h_2(outcome);
    }
}
