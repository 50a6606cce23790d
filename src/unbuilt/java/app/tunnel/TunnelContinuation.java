/*
 * Resume point for ServerManager.stopServerManager, called again after the value is stored.
 */
package app.tunnel;

import continuations.SuspendContinuation;

public final class TunnelContinuation extends SuspendContinuation {
    public ServerManager manager;
    public Object result;
    public int label;
    public final ServerManager owner;

    public TunnelContinuation(ServerManager serverManager, SuspendContinuation completion) {
        super(completion);
        this.owner = serverManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label and keeps its lower bits.
        this.label |= Integer.MIN_VALUE;
        // Passes only this continuation.
        return this.owner.stopServerManager(this);
    }
}
