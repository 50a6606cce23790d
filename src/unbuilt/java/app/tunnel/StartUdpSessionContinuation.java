/*
 * Resumes the static TunnelSession.startUdpSession with the session, three null arguments and this
 * object, after storing the result and setting the sign bit of happy.
 */
package app.tunnel;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartUdpSessionContinuation extends ContinuationImpl {
    public Object result;
    public int happy;
    public final TunnelSession session;

    public StartUdpSessionContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        final Object outcome = TunnelSession.startUdpSession(this.session, null, null, null, this);
        // The suspension marker is returned as is, so the caller can suspend; any finished outcome
        // is wrapped in a new t3.h_2.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new t3.h_2(outcome);
    }
}
