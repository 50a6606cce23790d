/*
 * Resumes ServerManager.pingServer with a null first argument and this object, after storing the
 * result and setting the sign bit of happy. The saved server info, ping result, mutex and manager
 * fields are public and are not read in this class.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;
import app.server.PingResult;
import app.server.ServerInfo;

public final class PingServerContinuation extends ContinuationImpl {
    public ServerInfo savedInfo;
    public PingResult savedResult;
    public Mutex savedLock;
    public ServerManager savedManager;
    public Object result;
    public int happy;
    public final ServerManager manager;

    public PingServerContinuation(final ServerManager manager, final ContinuationImpl continuation) {
        super(continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return this.manager.pingServer(null, this);
    }
}
