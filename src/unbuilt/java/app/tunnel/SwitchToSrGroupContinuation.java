/*
 * Resumes the static TunnelSession.switchToSrGroup with the session, a 0 argument and this object,
 * after storing the result and setting the sign bit of happy. Its public saved fields (session,
 * SRGroup, tag, ServerInfo, index and two Objects) are not read in this class.
 */
package app.tunnel;

import net.evmevik.SRGroup;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import owner.HeaderParser;
import app.server.ServerInfo;

public final class SwitchToSrGroupContinuation extends ContinuationImpl {
    public TunnelSession savedSession;
    public SRGroup savedGroup;
    public Object savedValue;
    public HeaderParser savedTag;
    public ServerInfo savedInfo;
    public Object savedData;
    public int savedIndex;
    public Object result;
    public int happy;
    public final TunnelSession session;

    public SwitchToSrGroupContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        final Object outcome = TunnelSession.switchToSrGroup(this.session, 0, this);
        // Only a non-suspended outcome gets wrapped in t3.h_2.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new t3.h_2(outcome);
    }
}
