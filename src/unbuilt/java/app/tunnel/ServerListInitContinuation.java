/*
 * Resumes TunnelSession.attachTunnel: it stores the incoming value, sets the top bit of label and
 * re-enters the method with null arguments and itself as the continuation.
 */
package app.tunnel;

import t3.Result;
import y3.CoroutineSingletons;
import z3.c_2;

// Suspended state of TunnelSession.attachTunnel
public final class ServerListInitContinuation extends c_2 {
    public Object result;
    public int label;
    public final TunnelSession outer;

    public ServerListInitContinuation(TunnelSession session, c_2 completion) {
        super(completion);
        this.outer = session;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        this.result = value;
        this.label |= 0x80000000;
        value = TunnelSession.attachTunnel(this.outer, null, null, this);
        // The suspend marker passes through unchanged, and any other return value is wrapped in a
        // Result.
        return value == CoroutineSingletons.COROUTINE_SUSPENDED ? value : new Result(value);
    }
}
