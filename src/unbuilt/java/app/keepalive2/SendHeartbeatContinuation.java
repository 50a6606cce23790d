/*
 * Carries the suspended state of KeepaliveEngine.sendHeartbeat so that the call can continue after
 * it resumes.
 */
package app.keepalive2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SendHeartbeatContinuation extends ContinuationImpl {
    public KeepaliveEngine L$0;
    public Object L$1;
    public String L$2;
    public KeepaliveRequest L$3;
    public KeepaliveResponse L$4;
    public Object result;
    public int label;
    public final KeepaliveEngine this$0;

    public SendHeartbeatContinuation(KeepaliveEngine keepaliveEngine, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = keepaliveEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label marks this re-entry as a resume. sendHeartbeat is called again
        // with false, whatever was passed at first.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.sendHeartbeat(false, this);
    }
}
