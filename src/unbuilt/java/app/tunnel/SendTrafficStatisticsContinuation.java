/*
 * Resumes TunnelSession.sendTrafficStatistics with this object as its only argument and returns
 * its result unchanged. The saved session, ConnectionMode, SessionController and five int fields
 * are public and are not read in this class, and happy gets its sign bit set before each resume.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.server.ConnectionMode;

public final class SendTrafficStatisticsContinuation extends ContinuationImpl {
    public TunnelSession savedSession;
    public ConnectionMode savedMode;
    public SessionController savedController;
    public int savedLimit;
    public int savedRetry;
    public int savedIndex;
    public int savedCount;
    public int savedFlag;
    public Object result;
    public int happy;
    public final TunnelSession session;

    public SendTrafficStatisticsContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return this.session.sendTrafficStatistics(this);
    }
}
