/*
 * Continuation that stores a resumed result and re-enters KeepaliveEngine.runDelayedStart with
 * itself as the argument.
 */
package app.keepalive2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendingContinuation extends ContinuationImpl {
    public Object result;
    public final KeepaliveEngine engine;
    public int label;
    public KeepaliveEngine state;

    public SuspendingContinuation(KeepaliveEngine keepaliveEngine, ContinuationImpl completion) {
        super(completion);
        this.engine = keepaliveEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit while keeping the lower bits of label before control returns to
        // runDelayedStart, which reads label and result.
        this.label |= Integer.MIN_VALUE;
        return this.engine.runDelayedStart(this);
    }
}
