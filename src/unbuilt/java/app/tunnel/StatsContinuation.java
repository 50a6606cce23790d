/*
 * Resume point for TunnelSession.stopDataFlow, which it calls again after storing the resumed
 * value.
 */
package app.tunnel;

import continuations.SuspendContinuation;

public final class StatsContinuation extends SuspendContinuation {
    public TunnelSession session;
    public long firstLong;
    public long secondLong;
    public Object result;
    public int label;
    public final TunnelSession owner;

    public StatsContinuation(TunnelSession tunnelSession, SuspendContinuation completion) {
        super(completion);
        this.owner = tunnelSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label and leaves the rest unchanged.
        this.label |= Integer.MIN_VALUE;
        // This object is the only argument passed in.
        return this.owner.stopDataFlow(this);
    }
}
