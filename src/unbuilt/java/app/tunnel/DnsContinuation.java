/*
 * Resume point for TunnelSession.handleNetworkChange, which it calls again once it is resumed.
 */
package app.tunnel;

import continuations.SuspendContinuation;
import app.server.ServerInfo;

public final class DnsContinuation extends SuspendContinuation {
    public TunnelSession session;
    public String value;
    public ServerInfo server;
    public Object result;
    public int label;
    public final TunnelSession owner;

    public DnsContinuation(TunnelSession tunnelSession, SuspendContinuation completion) {
        super(completion);
        this.owner = tunnelSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label and leaves the other bits unchanged.
        this.label |= Integer.MIN_VALUE;
        // The first argument is null, and this continuation goes in as the last.
        return this.owner.handleNetworkChange(null, this);
    }
}
