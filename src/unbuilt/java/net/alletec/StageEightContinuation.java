/*
 * Holds the suspended state of SegmentRuntime.handleSession: the session, a state object, the last
 * resumed value and the resume label. invokeSuspend re-enters handleSession with this object.
 */
package net.alletec;

import app.keepalive.TaggedHolder;
import com.pelvafen.client.protocol.segrt.SegmentRuntime;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StageEightContinuation extends ContinuationImpl {
    public final SegmentRuntime runtime;
    public TaggedHolder session;
    public NetworkUnavailableCreator state;
    public Object result;
    public int suspendState;

    public StageEightContinuation(SegmentRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this as a resumption rather than a new call.
        suspendState |= Integer.MIN_VALUE;
        return runtime.handleSession(null, null, this);
    }
}
