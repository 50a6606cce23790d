/*
 * Resume state for TunnelSession.finishSrRotateTeardown: invokeSuspend saves the result, sets the
 * top bit of label and re-enters the method with itself as the only argument.
 */
package app.tunnel;

import z3.c_2;

// Suspended state of TunnelSession.finishSrRotateTeardown
public final class ServerListRefreshContinuation extends c_2 {
    public TunnelSession target;
    public Object result;
    public int label;
    public final TunnelSession outer;

    public ServerListRefreshContinuation(TunnelSession session, c_2 completion) {
        super(completion);
        this.outer = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return this.outer.finishSrRotateTeardown(this);
    }
}
