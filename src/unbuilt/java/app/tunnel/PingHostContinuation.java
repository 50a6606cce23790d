/*
 * Resumes ServerManager.pingHost by calling it with a null host, a zero int and this object, and
 * returns its result unchanged; the saved host, manager and index fields are not read here.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PingHostContinuation extends ContinuationImpl {
    public String savedHost;
    public ServerManager savedManager;
    public int savedIndex;
    public Object result;
    public int happy;
    public final ServerManager manager;

    public PingHostContinuation(final ServerManager manager, final ContinuationImpl continuation) {
        super(continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return this.manager.pingHost(null, 0, this);
    }
}
