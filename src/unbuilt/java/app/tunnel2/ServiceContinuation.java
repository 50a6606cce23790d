/*
 * Resumes TaggedHolder.receivePacket: it records the resume value, sets the top bit of state and
 * calls receivePacket with itself, keeping a service reference across suspensions.
 */
package app.tunnel2;

import app.keepalive.TaggedHolder;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ServiceContinuation extends ContinuationImpl {
    public TaggedHolder service;
    public Object result;
    public int state;
    public final TaggedHolder this$0;

    public ServiceContinuation(TaggedHolder taggedHolder, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = taggedHolder;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.receivePacket(this);
    }
}
