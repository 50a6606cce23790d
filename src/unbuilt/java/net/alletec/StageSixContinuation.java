/*
 * Holds the suspended state of SegmentRuntime.drainQueue. It keeps the list, its iterator and the
 * index, count, offset and limit, so a drain loop can pause and continue where it stopped.
 * invokeSuspend re-enters drainQueue with this object.
 */
package net.alletec;

import java.util.ArrayList;
import java.util.Iterator;

import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StageSixContinuation extends ContinuationImpl {
    public final SegmentRuntime runtime;
    public SegmentRuntime runtimeRef;
    public byte[] buffer;
    public ArrayList list;
    public Iterator iterator;
    public int index;
    public int count;
    public int offset;
    public int limit;
    public Object result;
    public int suspendState;

    public StageSixContinuation(SegmentRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resumption, so the saved iterator and counters are used rather than
        // restarted.
        suspendState |= Integer.MIN_VALUE;
        return runtime.drainQueue(null, false, this);
    }
}
