/*
 * Resumes TunnelSession.replaceOwner with two null arguments and this object. The saved session,
 * VpnConnectionState and HeaderParser tag fields are not touched here, and the callee's return
 * value goes straight back.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import owner.HeaderParser;
import app.server.VpnConnectionState;

public final class ReplaceOwnerContinuation extends ContinuationImpl {
    public TunnelSession savedSession;
    public VpnConnectionState savedState;
    public HeaderParser savedTag;
    public Object result;
    public int happy;
    public final TunnelSession session;

    public ReplaceOwnerContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return this.session.replaceOwner(null, null, this);
    }
}
