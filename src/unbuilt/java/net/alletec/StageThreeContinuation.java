/*
 * Holds the suspended state of SegmentRuntime.processFrame: the frame, session, buffer, a flag
 * byte, the sequence, count and size, plus a runtime reference. invokeSuspend stores the resumed
 * value and re-enters processFrame with this object.
 */
package net.alletec;

import app.keepalive.TaggedHolder;
import com.pelvafen.client.protocol.segrt.SegmentFrame;
import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StageThreeContinuation extends ContinuationImpl {
    public final SegmentRuntime runtime;
    public SegmentRuntime runtimeRef;
    public SegmentFrame frame;
    public TaggedHolder session;
    public byte[] buffer;
    public byte flag;
    public int seq;
    public int count;
    public int size;
    public Object result;
    public int suspendState;

    public StageThreeContinuation(SegmentRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this continuation as resumed rather than passed in by a new
        // caller.
        suspendState |= Integer.MIN_VALUE;
        return runtime.processFrame(null, null, null, this);
    }
}
