/*
 * Resumes ServerManager.pingLatency with a null string, 0 and this object as the continuation, and
 * hands back whatever it returns.
 */
package app.tunnel;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PingLatencyContinuation extends ContinuationImpl {
    public Object result;
    public int happy;
    public final ServerManager manager;

    public PingLatencyContinuation(final ServerManager manager, final Continuation continuation) {
        super(continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return this.manager.pingLatency((String)null, 0, this);
    }
}
