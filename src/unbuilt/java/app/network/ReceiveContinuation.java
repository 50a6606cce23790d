/*
 * Continuation for UdpSession.close. On resume it stores the result, sets the sign bit of state
 * and re-enters owner.close(this), returning the suspension marker as is and wrapping other values
 * in t3.h_2.
 */
package app.network;

public final class ReceiveContinuation extends z3.c_2 {

    public Object result;
    public int state;
    public final UdpSession owner;

    public ReceiveContinuation(UdpSession udpSession, z3.c_2 continuation) {
        super(continuation);
        owner = udpSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        Object close = owner.close(this);
        if (close == y3.a_2.COROUTINE_SUSPENDED) {
            return close;
        }
        return new t3.h_2(close);
    }
}
