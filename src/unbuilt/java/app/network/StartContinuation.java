/*
 * Continuation for UdpSession.receive. On resume it stores the result, sets the sign bit of state
 * and re-enters owner.receive(this), returning the suspension marker as is and wrapping other
 * values in t3.h_2.
 */
package app.network;

public final class StartContinuation extends z3.c_2 {
    public Object result;
    public int state;
    public final UdpSession owner;

    public StartContinuation(UdpSession udpSession, z3.c_2 continuation) {
        super(continuation);
        owner = udpSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        Object receive = owner.receive(this);
        if (receive == y3.a_2.COROUTINE_SUSPENDED) {
            return receive;
        }
        return new t3.h_2(receive);
    }
}
