/*
 * Resume point for ServerManager.refreshServerList: it records the resumed value and calls that
 * method again.
 */
package app.tunnel;

import com.pelvafen.client.connection.models.ServerManagerError;
import continuations.SuspendContinuation;

public final class ReconnectContinuation extends SuspendContinuation {
    public ServerManager manager;
    public RefreshState state;
    public String primaryValue;
    public String secondaryValue;
    public Object result;
    public int label;
    public final ServerManager owner;

    public ReconnectContinuation(ServerManager serverManager, SuspendContinuation completion) {
        super(completion);
        this.owner = serverManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws ServerManagerError.UpdateFailed {
        this.result = obj;
        // Sets the top bit of label and keeps its lower bits.
        this.label |= Integer.MIN_VALUE;
        // A ServerManagerError.UpdateFailed thrown by refreshServerList passes straight out of
        // this call.
        return this.owner.refreshServerList(this);
    }
}
