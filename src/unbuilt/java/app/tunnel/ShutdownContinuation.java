/*
 * Resume point for TunnelSession.applyOwnerState, which it calls again when resumed.
 */
package app.tunnel;

import continuations.SuspendContinuation;

public final class ShutdownContinuation extends SuspendContinuation {
    public TunnelSession session;
    public Object result;
    public int label;
    public final TunnelSession owner;

    public ShutdownContinuation(TunnelSession tunnelSession, SuspendContinuation completion) {
        super(completion);
        this.owner = tunnelSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label and leaves the lower bits unchanged.
        this.label |= Integer.MIN_VALUE;
        // The first argument is null, and this continuation is passed last.
        return this.owner.applyOwnerState(null, this);
    }
}
