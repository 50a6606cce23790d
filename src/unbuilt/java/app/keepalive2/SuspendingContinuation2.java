/*
 * Continuation for KeepaliveEngine.stop. On resume it stores the value in result and sets the sign
 * bit of labelBits. It then calls owner.stop with itself and returns that call's result.
 */
package app.keepalive2;

public final class SuspendingContinuation2 extends z3.c_2 {
    public KeepaliveEngine savedEngine;
    public z4.a_2 savedState;
    public final KeepaliveEngine owner;
    public Object result;
    public int labelBits;

    public SuspendingContinuation2(KeepaliveEngine owner, z3.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.stop(this);
    }
}
