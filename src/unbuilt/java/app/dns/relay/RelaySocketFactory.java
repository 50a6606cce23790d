/*
 * Opens upstream TCP and UDP sockets for the DNS relay from an IPv4 address packed in an int plus
 * a port. Each open first looks up the running VpnService. If it is found, the socket must pass
 * its protection check or the open fails with IOException; if it is not found, a warning is logged
 * and the socket is used as is. Any failure during setup closes the socket before rethrowing. TCP
 * sockets share this factory's single watchdog executor.
 */
package app.dns.relay;

import app.keepalive2.DefaultValueSupplier;
import app.parser.HeaderParser;

import com.pelvafen.client.vpn.MobileVpnService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import routing.Logger2;

public final class RelaySocketFactory {

    public final ScheduledExecutorService watchdog;

    public RelaySocketFactory(DefaultValueSupplier defaultValueSupplier) {
        // One daemon thread from WatchdogThreadFactory runs the watchdog of every TCP socket this
        // factory opens.
        ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor(WatchdogThreadFactory.INSTANCE);
        h4.h_2.d(newSingleThreadScheduledExecutor, "newSingleThreadScheduledExecutor(...)");
        this.watchdog = newSingleThreadScheduledExecutor;
    }

    // Big-endian bytes of an IPv4 address
    public static byte[] toAddressBytes(int i) {
        // For example, 0xC0A80001 yields 192, 168, 0, 1; the unsigned shifts and masks take the
        // octets from high to low.
        return new byte[]{(byte) ((i >>> 24) & 255), (byte) ((i >>> 16) & 255), (byte) ((i >>> 8) & 255), (byte) (i & 255)};
    }

    public final TcpRelaySocket openTcp(int i, int i2) throws IOException {
        InetAddress byAddress = InetAddress.getByAddress(toAddressBytes(i));
        Socket socket = new Socket();
        try {
            MobileVpnService mobileVpnService = MobileVpnService.instance;
            MobileVpnService service = HeaderParser.runningService();
            if (service != null) {
                boolean protectedSocket;
                try {
                    // When isAppDisallowed is true, protect is not called and the socket counts as
                    // protected; an exception from protect is logged and counts as a failure.
                    protectedSocket = service.isAppDisallowed() ? true : service.protect(socket);
                } catch (Exception e) {
                    String message = e.getMessage();
                    String error = message == null ? "unknown" : message;
                    Logger2.error(service, "TCP socket protection failed", u3.t_2.g0(new t3.f_2("error", error)), null);
                    protectedSocket = false;
                }
                if (!protectedSocket) {
                    throw new IOException("DNS relay TCP socket unprotected (app-disallow + protect both failed)");
                }
            } else {
                Logger2.warn(this, "TCP relay protect skipped: VpnService unavailable, relying on app-disallow egress", null);
            }
            // Each read times out after 5000 ms and the connect after 5000 ms, apart from the
            // TcpRelaySocket watchdog.
            socket.setSoTimeout(5000);
            socket.connect(new InetSocketAddress(byAddress, i2), 5000);
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        return new TcpRelaySocket(socket, this.watchdog);
    }

    public final UdpRelaySocket openUdp(int i, int i2) throws IOException {
        InetAddress byAddress = InetAddress.getByAddress(toAddressBytes(i));
        DatagramChannel open = DatagramChannel.open();
        String str = byAddress.getHostAddress() + ":" + i2;
        try {
            MobileVpnService mobileVpnService = MobileVpnService.instance;
            MobileVpnService service = HeaderParser.runningService();
            if (service != null) {
                DatagramSocket datagramSocket = open.socket();
                if (!service.protectSocket(datagramSocket)) {
                    throw new IOException("DNS relay UDP socket unprotected (app-disallow + protect both failed)");
                }
            } else {
                Logger2.warn(this, "UDP relay protect skipped: VpnService unavailable, relying on app-disallow egress", null);
            }
            open.connect(new InetSocketAddress(byAddress, i2));
            // Non-blocking mode is set last because UdpRelaySocket registers the channel with a
            // selector, which requires it.
            open.configureBlocking(false);
        } catch (Exception e) {
            Logger2.warnFields(this, "UDP relay socket creation failed", u3.t_2.h0(new t3.f_2("upstream", str), new t3.f_2("protect", Boolean.TRUE), new t3.f_2("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())), null);
            open.close();
            throw e;
        }
        Logger2.info(this, "UDP relay socket ready", u3.t_2.h0(new t3.f_2("upstream", str), new t3.f_2("protect", Boolean.TRUE)));
        return new UdpRelaySocket(open, str);
    }
}
