/*
 * Resumes the static TunnelSession.scheduleOnDispatcher, passing the session, a null argument and
 * this object, after storing the result.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ScheduleOnDispatcherContinuation extends ContinuationImpl {
    public Object result;
    public int happy;
    public final TunnelSession session;

    public ScheduleOnDispatcherContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // OR with Integer.MIN_VALUE keeps the lower bits, e.g. 1 becomes 0x80000001.
        this.happy |= Integer.MIN_VALUE;
        // The return value of the call is passed on to the caller.
        return TunnelSession.scheduleOnDispatcher(this.session, null, this);
    }
}
