/*
 * Resume point for the static TunnelSession.handleHeartbeatTimeout, called again with the owning
 * session.
 */
package app.tunnel;

import continuations.SuspendContinuation;

public final class ResolveContinuation extends SuspendContinuation {
    public TunnelSession session;
    public String value;
    public Object result;
    public int label;
    public final TunnelSession owner;

    public ResolveContinuation(TunnelSession tunnelSession, SuspendContinuation completion) {
        super(completion);
        this.owner = tunnelSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label and leaves the rest untouched.
        this.label |= Integer.MIN_VALUE;
        // The middle argument is null, and the owner goes in explicitly because the method is
        // static.
        return TunnelSession.handleHeartbeatTimeout(this.owner, null, this);
    }
}
