/*
 * Resumes the static TunnelSession.stopTunnel with the session and this object, after storing the
 * result and setting the sign bit of happy; the saved millis and session fields are not read here.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StopTunnelContinuation extends ContinuationImpl {
    public long savedMillis;
    public TunnelSession savedSession;
    public Object result;
    public int happy;
    public final TunnelSession session;

    public StopTunnelContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return TunnelSession.stopTunnel(this.session, this);
    }
}
