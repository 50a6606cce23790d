/*
 * Holds public slots for KeepaliveManager.reloadConfig, plus result and label.
 */
package app.keepalive2;

public final class ConnectContinuation extends z3.c_2 {
    public Object receiver;
    public Object source;
    public String first, second, third, fourth;
    public z4.d_2 lock;
    public Object result;
    public int label;
    public final KeepaliveManager target;

    public ConnectContinuation(KeepaliveManager keepaliveManager, z3.c_2 completion) {
        super(completion);
        this.target = keepaliveManager;
    }

    @Override
    public final Object invokeSuspend(final Object obj) throws Exception {
        // Stores the incoming value and sets the top bit of label while keeping the lower bits, so
        // 1 becomes 0x80000001. It then calls reloadConfig with null arguments and this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.target.reloadConfig(null, null, null, null, null, this);
    }
}
