/*
 * Resume point for TunnelSession.handleConnectionFailure: when resumed, it stores the incoming
 * value and calls that method again with itself as the continuation.
 */
package app.tunnel;

import com.pelvafen.client.infrastructure.error.VPNServiceError;
import continuations.SuspendContinuation;
import app.server.ServerInfo;

public final class ConnectContinuation extends SuspendContinuation {
    public TunnelSession session;
    public VPNServiceError error;
    public ServerInfo server;
    public boolean flag;
    public Object result;
    public int label;
    public final TunnelSession owner;

    public ConnectContinuation(TunnelSession tunnelSession, SuspendContinuation completion) {
        super(completion);
        this.owner = tunnelSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label and keeps the lower bits as they were.
        this.label |= Integer.MIN_VALUE;
        // The ordinary arguments go in as null and false, so this object is the call's only source
        // of other state.
        return this.owner.handleConnectionFailure(null, null, false, this);
    }
}
