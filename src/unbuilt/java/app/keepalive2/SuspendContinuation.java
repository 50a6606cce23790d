package app.keepalive2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public KeepaliveEngine cursor;
    public Object result;
    public int label;
    public final KeepaliveEngine owner;

    public SuspendContinuation(KeepaliveEngine owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    // Stores the result and flags the label as resumed before re-entering the suspending call.
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the high bit tells run that this is a resume and not a first call; it must
        // happen before re-entry.
        label |= 0x80000000;
        return KeepaliveEngine.run(owner, this);
    }
}
