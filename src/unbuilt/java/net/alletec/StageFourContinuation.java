/*
 * Holds the suspended state of SegmentRuntime.writeLocked: a buffer, a z4.d_2 value, the input,
 * the resumed value and the label. Resuming re-enters writeLocked with this object.
 */
package net.alletec;

import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StageFourContinuation extends ContinuationImpl {
    public final SegmentRuntime runtime;
    public byte[] buffer;
    public z4.d_2 channel;
    public Object input;
    public Object result;
    public int suspendState;

    public StageFourContinuation(SegmentRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resumption, so the callee continues from the saved label.
        suspendState |= Integer.MIN_VALUE;
        return runtime.writeLocked(null, this);
    }
}
