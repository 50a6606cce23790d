/*
 * Resume point for TunnelSession.runOnDispatcher that also wraps a finished value in a Result.
 */
package app.tunnel;

import continuations.SuspendContinuation;
import lang.Result;
import suspension.CoroutineSingletons;

public final class StartContinuation extends SuspendContinuation {
    public Object result;
    public int label;
    public final TunnelSession owner;

    public StartContinuation(TunnelSession tunnelSession, SuspendContinuation completion) {
        super(completion);
        this.owner = tunnelSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label and keeps the other bits.
        this.label |= Integer.MIN_VALUE;
        // The first argument is passed as 0.
        Object ownershipResult = this.owner.runOnDispatcher(0, this);
        // The suspension marker passes through unchanged, and any other value is wrapped in a new
        // Result.
        return ownershipResult == CoroutineSingletons.COROUTINE_SUSPENDED ? ownershipResult : new Result(ownershipResult);
    }
}
