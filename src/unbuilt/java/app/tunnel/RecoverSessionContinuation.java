/*
 * Resumes TunnelSession.recoverSession with this object as its only argument, after storing the
 * result and setting the sign bit of happy; savedSession is not read here.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RecoverSessionContinuation extends ContinuationImpl {
    public TunnelSession savedSession;
    public Object result;
    public int happy;
    public final TunnelSession session;

    public RecoverSessionContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return this.session.recoverSession(this);
    }
}
