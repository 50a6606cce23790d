/*
 * Holds the suspended state of SegmentRuntime.write: a saved buffer, the resumed value and the
 * label. Resuming re-enters write with this continuation.
 */
package net.alletec;

import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StageFiveContinuation extends ContinuationImpl {
    public final SegmentRuntime runtime;
    public byte[] buffer;
    public Object result;
    public int suspendState;

    public StageFiveContinuation(SegmentRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit tells the re-entered call that this continuation is being resumed.
        suspendState |= Integer.MIN_VALUE;
        return runtime.write(null, null, this);
    }
}
