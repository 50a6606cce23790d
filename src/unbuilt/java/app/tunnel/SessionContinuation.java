/*
 * Resume point for ServerManager.clearServerList, which it calls again after saving the resumed
 * value.
 */
package app.tunnel;

import continuations.SuspendContinuation;
import sync.Mutex;

public final class SessionContinuation extends SuspendContinuation {
    public ServerManager manager;
    public Mutex mutex;
    public Object result;
    public int label;
    public final ServerManager owner;

    public SessionContinuation(ServerManager serverManager, SuspendContinuation completion) {
        super(completion);
        this.owner = serverManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label and keeps the remaining bits.
        this.label |= Integer.MIN_VALUE;
        // This object is the only argument, so it carries all state into the call.
        return this.owner.clearServerList(this);
    }
}
