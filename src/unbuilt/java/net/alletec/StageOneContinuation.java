/*
 * Holds the suspended state of SegmentRuntime.processLocked, saving the buffer, session, a z4.d_2
 * value and the input across suspensions. invokeSuspend stores the resumed value and re-enters
 * processLocked.
 */
package net.alletec;

import app.keepalive.TaggedHolder;
import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StageOneContinuation extends ContinuationImpl {
    public final SegmentRuntime runtime;
    public byte[] buffer;
    public TaggedHolder session;
    public z4.d_2 channel;
    public Object input;
    public Object result;
    public int suspendState;

    public StageOneContinuation(SegmentRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit lets the callee recognise this continuation as resumed instead of
        // new.
        suspendState |= Integer.MIN_VALUE;
        return runtime.processLocked(null, null, this);
    }
}
