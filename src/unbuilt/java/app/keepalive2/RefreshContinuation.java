/*
 * Carries manager and lock slots, plus result and label, for KeepaliveManager.triggerKeepalive.
 */
package app.keepalive2;

public final class RefreshContinuation extends z3.c_2 {
    public KeepaliveManager manager;
    public z4.d_2 lock;
    public Object result;
    public int label;
    public final KeepaliveManager target;

    public RefreshContinuation(KeepaliveManager keepaliveManager, z3.c_2 completion) {
        super(completion);
        this.target = keepaliveManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Saves the value and sets label's top bit, keeping the rest. It then calls
        // triggerKeepalive with this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.target.triggerKeepalive(this);
    }
}
