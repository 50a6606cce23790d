/*
 * Coroutine body that shuts down a UdpSession: it clears the connected flag, closes and drops the
 * socket, and zeroes the byte counters and timestamps. invoke builds a fresh instance for the
 * given scope and runs it once synchronously, returning unit whatever the body produces.
 */
package app.network;

import g4.p;

import java.net.DatagramSocket;

import r4.a0_2;

import t3.u_2;

import routing.Logger2;

public final class CloseUdpCoroutine extends z3.i implements p {

    public Object scope;
    public final UdpSession owner;

    public CloseUdpCoroutine(UdpSession udpForwarder, x3.c_2 continuation) {
        super(2, continuation);
        this.owner = udpForwarder;
    }

    @Override
    public final x3.c_2 create(Object obj, x3.c_2 continuation) {
        CloseUdpCoroutine coroutine = new CloseUdpCoroutine(this.owner, continuation);
        coroutine.scope = obj;
        return coroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A new instance on each call keeps the stored scope separate between runs.
        CloseUdpCoroutine coroutine = (CloseUdpCoroutine) create((a0_2) obj, (x3.c_2) obj2);
        u_2 unit = u_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        UdpSession owner = this.owner;
        y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
        q0.d_2.X(obj);
        a0_2 coroutineScope = (a0_2) this.scope;
        // connected is cleared first. If close throws, socket stays set and the counters keep
        // their values. The error is only logged, with its message or "unknown", and is not
        // rethrown.
        try {
            owner.connected.set(false);
            DatagramSocket datagramSocket = owner.socket;
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            owner.socket = null;
            owner.bytesSent.set(0L);
            owner.bytesReceived.set(0L);
            owner.lastSendTime.set(0L);
            owner.lastReceiveTime.set(0L);
        } catch (Exception e) {
            Logger2.exception(coroutineScope, "Error closing UDP connection", u3.t_2.g0(new t3.f_2(
                    "error", e.getMessage() != null ? e.getMessage() : "unknown")), e);
        }
        return u_2.a;
    }
}
