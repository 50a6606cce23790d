/*
 * Carries manager and mutex slots, plus result and label, for KeepaliveManager.probe.
 */
package app.keepalive2;

public final class ProbeContinuation extends z3.c_2 {
    public KeepaliveManager manager;
    public z4.a_2 mutex;
    public Object result;
    public int label;
    public final KeepaliveManager target;

    public ProbeContinuation(KeepaliveManager keepaliveManager, z3.c_2 completion) {
        super(completion);
        this.target = keepaliveManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Saves the value and sets label's top bit, keeping the rest. It then calls probe with
        // this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.target.probe(this);
    }
}
