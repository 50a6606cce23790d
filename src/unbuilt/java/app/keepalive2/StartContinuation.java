/*
 * Holds the suspended state of KeepaliveEngine.start and resumes it through invokeSuspend.
 */
package app.keepalive2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartContinuation extends ContinuationImpl {
    public KeepaliveEngine L$0;
    public z4.d_2 L$1;
    public Object result;
    public int label;
    public final KeepaliveEngine this$0;

    public StartContinuation(KeepaliveEngine keepaliveEngine, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = keepaliveEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label marks the re-entry as a resume, while the lower bits still carry
        // the step reached.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.start(this);
    }
}
