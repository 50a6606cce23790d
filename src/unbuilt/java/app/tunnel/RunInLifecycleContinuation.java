/*
 * Resumes TunnelSession.runInLifecycle with four null arguments and this object, after storing the
 * incoming result and setting the sign bit of happy.
 */
package app.tunnel;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RunInLifecycleContinuation extends ContinuationImpl {
    public Object result;
    public int happy;
    public final TunnelSession session;

    public RunInLifecycleContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        final Object outcome = this.session.runInLifecycle(null, null, null, null, this);
        // A suspension marker goes back untouched so the caller can suspend; a finished outcome is
        // wrapped in a new t3.h_2.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new t3.h_2(outcome);
    }
}
