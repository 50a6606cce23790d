/*
 * Holds the suspended state of SegmentRuntime.processFragment: the buffer, frame, session,
 * fragment header and payload, an int state and a runtime reference. invokeSuspend stores the
 * resumed value and calls processFragment again with this continuation.
 */
package net.alletec;

import app.keepalive.TaggedHolder;
import com.pelvafen.client.protocol.segrt.FragmentHeader;
import com.pelvafen.client.protocol.segrt.SegmentFrame;
import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StageTwoContinuation extends ContinuationImpl {
    public final SegmentRuntime runtime;
    public SegmentRuntime runtimeRef;
    public byte[] buffer;
    public SegmentFrame frame;
    public TaggedHolder session;
    public FragmentHeader payloadBlock;
    public byte[] payload;
    public int state;
    public Object result;
    public int suspendState;

    public StageTwoContinuation(SegmentRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resumption, and the placeholder arguments are passed only together
        // with this saved state.
        suspendState |= Integer.MIN_VALUE;
        return runtime.processFragment(null, 0, null, null, this);
    }
}
