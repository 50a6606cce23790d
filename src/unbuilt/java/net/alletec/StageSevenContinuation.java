/*
 * Holds the suspended state of SegmentRuntime.writeForSession, saving the session and buffer, plus
 * a second runtime reference, across suspensions. invokeSuspend stores the resumed value and
 * re-enters writeForSession.
 */
package net.alletec;

import app.keepalive.TaggedHolder;
import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StageSevenContinuation extends ContinuationImpl {
    public final SegmentRuntime runtime;
    public SegmentRuntime runtimeRef;
    public TaggedHolder session;
    public byte[] buffer;
    public Object result;
    public int suspendState;

    public StageSevenContinuation(SegmentRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit flags a resumption, and the null arguments are passed only alongside this
        // continuation.
        suspendState |= Integer.MIN_VALUE;
        return runtime.writeForSession(null, null, this);
    }
}
