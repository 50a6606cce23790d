/*
 * Resumes ServerManager.pingAllServers with this object as its only argument, after storing the
 * incoming result and setting the sign bit of happy. The saved list, map, value and manager fields
 * are not read here. Because invokeSuspend declares ServerManagerError.PingFailed, that checked
 * error can come out of the resume call.
 */
package app.tunnel;

import com.pelvafen.client.connection.models.ServerManagerError;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.List;
import java.util.Map;

public final class PingContinuation extends ContinuationImpl {
    public Object savedValue;
    public List savedList;
    public Map savedMap;
    public ServerManager savedManager;
    public Object result;
    public int happy;
    public final ServerManager manager;

    public PingContinuation(final ServerManager manager, final ContinuationImpl continuation) {
        super(continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(final Object result) throws ServerManagerError.PingFailed {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        return this.manager.pingAllServers(this);
    }
}
