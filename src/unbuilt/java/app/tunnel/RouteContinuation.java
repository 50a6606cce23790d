/*
 * Resume point for ServerManager.notifySubscribers, which it calls again after storing the resumed
 * value.
 */
package app.tunnel;

import continuations.SuspendContinuation;
import app.server.ServerStatus;
import sync.Mutex;

public final class RouteContinuation extends SuspendContinuation {
    public ServerManager manager;
    public String value;
    public ServerStatus status;
    public Mutex mutex;
    public Object result;
    public int label;
    public final ServerManager owner;

    public RouteContinuation(ServerManager serverManager, SuspendContinuation completion) {
        super(completion);
        this.owner = serverManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label while keeping the lower bits.
        this.label |= Integer.MIN_VALUE;
        // Both ordinary arguments are null, so this object is the method's only other input.
        return this.owner.notifySubscribers(null, null, this);
    }
}
