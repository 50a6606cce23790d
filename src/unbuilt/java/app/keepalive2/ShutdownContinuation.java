/*
 * Carries a sentinel slot, plus result and label, for KeepaliveManager.restartEngine.
 */
package app.keepalive2;

public final class ShutdownContinuation extends z3.c_2 {
    public UnsetSentinel sentinel;
    public Object result;
    public int label;
    public final KeepaliveManager target;

    public ShutdownContinuation(KeepaliveManager keepaliveManager, z3.c_2 completion) {
        super(completion);
        this.target = keepaliveManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Saves the value and sets label's top bit, keeping the rest. It then calls restartEngine
        // with this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.target.restartEngine(this);
    }
}
