/*
 * Resumes TaggedHolder.sendPacket, passing null as the first argument and this object, after
 * storing the delivered value and setting the sign bit of state.
 */
package app.tunnel2;

import app.keepalive.TaggedHolder;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ServiceStartContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final TaggedHolder this$0;

    public ServiceStartContinuation(TaggedHolder taggedHolder, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = taggedHolder;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.this$0.sendPacket(null, this);
    }
}
