/*
 * Resumes TunnelSession.loadOnIo by passing this object back in with a null first argument, after
 * storing the result and setting the sign bit of happy.
 */
package app.tunnel;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadOnIoContinuation extends ContinuationImpl {
    public Object result;
    public int happy;
    public final TunnelSession session;

    public LoadOnIoContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        final Object outcome = this.session.loadOnIo(null, this);
        // The suspension marker is passed back unwrapped; any other outcome is wrapped in a new
        // t3.h_2.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new t3.h_2(outcome);
    }
}
