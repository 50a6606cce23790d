/*
 * Resume point for ServerManager.updateServerList: it stores the resumed value and calls that
 * method again.
 */
package app.tunnel;

import com.pelvafen.client.connection.models.ServerManagerError;
import continuations.SuspendContinuation;
import sync.Mutex;

import java.util.List;

public final class ServerUpdateContinuation extends SuspendContinuation {
    public ServerManager manager;
    public List servers;
    public Mutex mutex;
    public Object result;
    public int label;
    public final ServerManager owner;

    public ServerUpdateContinuation(ServerManager serverManager, SuspendContinuation completion) {
        super(completion);
        this.owner = serverManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws ServerManagerError.UpdateFailed {
        this.result = obj;
        // Sets the sign bit of label and leaves the other bits alone.
        this.label |= Integer.MIN_VALUE;
        // The list argument is null, and an UpdateFailed from the method propagates unchanged.
        return this.owner.updateServerList(null, this);
    }
}
