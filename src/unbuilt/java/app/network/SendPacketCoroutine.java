/*
 * Coroutine body that sends the UdpSession's current sendPacket on a given DatagramSocket. invoke
 * creates a fresh instance and runs it once synchronously. Send failures are rethrown unchecked
 * rather than logged.
 */
package app.network;

import g4.p;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import r4.a0_2;

import t3.u_2;

public final class SendPacketCoroutine extends z3.i implements p {

    public final DatagramSocket socket;
    public final UdpSession owner;

    public SendPacketCoroutine(DatagramSocket datagramSocket, UdpSession udpSession,
                               x3.c_2 continuation) {
        super(2, continuation);
        this.socket = datagramSocket;
        owner = udpSession;
    }

    @Override
    public final x3.c_2 create(Object obj, x3.c_2 continuation) {
        // The scope argument is not stored; only the socket and owner carry over.
        return new SendPacketCoroutine(socket, owner, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SendPacketCoroutine coroutine = (SendPacketCoroutine) create(
                (a0_2) obj, (x3.c_2) obj2);
        u_2 unit = u_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
            q0.d_2.X(obj);
            // The packet is read from the owner when the body runs, so it must be filled in before
            // then.
            DatagramPacket datagramPacket = owner.sendPacket;
            socket.send(datagramPacket);
            return u_2.a;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked I/O exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Throws the same throwable through an erased cast; the method never returns.
        throw (T) thrown;
    }
}
