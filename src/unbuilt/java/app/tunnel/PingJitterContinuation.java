/*
 * Resumes ServerManager.pingJitter with a null string, 0 and this object as the continuation, and
 * returns the callee's result as is.
 */
package app.tunnel;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PingJitterContinuation extends ContinuationImpl {
    public Object result;
    public int happy;
    public final ServerManager manager;

    public PingJitterContinuation(final ServerManager manager, final Continuation continuation) {
        super(continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return this.manager.pingJitter((String)null, 0, this);
    }
}
