/*
 * Wraps one blocking I/O step as a no-argument function chosen by kind. Kind 0 receives into a
 * UdpSession's receivePacket on a DatagramSocket, and kind 1 hands a new KeepaliveReportTask to
 * b0_2.t with a MobileVpnService scope. Kind 2 reads from a FileInputStream, and any other kind
 * reads from a TunBridge's input. Target and argument must have the types their kind expects, or
 * the cast throws.
 */
package app.network;

import app.keepalive.TunBridge;

import app.keepalive2.KeepaliveManager2;

import app.dns.relay.KeepaliveReportTask;

import com.pelvafen.client.vpn.MobileVpnService;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import r4.b0_2;

import t3.u_2;

public final class DeferredTask implements g4.a_2 {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 0:
                    DatagramPacket receivePacket = ((UdpSession) argument).receivePacket;
                    ((DatagramSocket) target).receive(receivePacket);
                    return u_2.a;

                case 1:
                    b0_2.t(((MobileVpnService) target).scope, null,
                            new KeepaliveReportTask((KeepaliveManager2) argument, null), 3);
                    return u_2.a;

                case 2:
                    // Kind 2 and the default return the read count boxed as an Integer, -1 at end
                    // of stream; kinds 0 and 1 return unit.
                    return  ((FileInputStream) target).read((byte[]) argument);

                default:
                    return ((FileInputStream) ((TunBridge) target).input).read(((byte[]) argument));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked I/O exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the erased cast lets the original
        // throwable propagate unchanged; the method never returns.
        throw (T) thrown;
    }
}
