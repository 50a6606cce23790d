/*
 * Stand-in for the TUN device (a device, not had under Robolectric): VpnService.Builder.establish()
 * hands back one end of a connected UNIX-domain socket pair instead of a TUN descriptor, and the
 * other end (device()) lets a test write IP packets in and read the ones the app writes out. The
 * descriptor is served by ShadowTunParcelFileDescriptor, since Robolectric's ParcelFileDescriptor
 * and Os.socketpair make no real sockets. A stream socket keeps no packet boundaries: write one
 * packet at a time and wait for it to be taken.
 */
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /**
     * Static and volatile because establish() runs on an app thread while the test reads it
     * through device() on its own thread; a second establish() overwrites it, so device() gives
     * only the newest interface's end.
     */
    private static volatile SocketChannel device;

    @RealObject
    private VpnService.Builder builder;

    // The String forms parse with Android's InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // getByName parses a numeric literal without a DNS lookup, and a bad string throws
        // UnknownHostException, an IOException, where Android's String overload throws
        // IllegalArgumentException.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    /** The device end of the last interface established. */
    public static SocketChannel device() {
        return device;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // A fresh temporary directory per call keeps the socket path unique, so repeated
        // establish() calls do not collide on bind.
        Path path = Files.createTempDirectory("tun").resolve("tun0");
        SocketChannel app;
        // The server channel lives only for the handshake; try-with-resources closes it once the
        // pair exists, while the two connected ends outlive it.
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            // Connecting before accept() works because the kernel completes the connection into
            // the listen backlog; accept() then returns the app end at once.
            device = SocketChannel.open(UnixDomainSocketAddress.of(path));
            app = server.accept();
        } finally {
            // The path is needed only to meet; unlinking it after accept leaves the connected
            // sockets working, and finally also removes it when bind or connect fails.
            Files.deleteIfExists(path);
        }
        // Built on the app end's own descriptor, so whatever the app reads or writes through this
        // PFD goes over the socket that device() is connected to.
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(descriptorOf(app));
        // This cast needs ShadowTunParcelFileDescriptor configured as the ParcelFileDescriptor
        // shadow; otherwise Shadow.extract returns another shadow type and the cast fails.
        ShadowTunParcelFileDescriptor shadow = Shadow.extract(pfd);
        // Hands over both channels so close() on the PFD can shut them down; descriptorOf here
        // returns the same FileDescriptor object passed to the constructor, since it reads the
        // channel's single fd field.
        shadow.attach(app, descriptorOf(app), device);
        return pfd;
    }

    /** The channel's own FileDescriptor (sun.nio.ch is not open to reflection, so read through Unsafe). */
    static FileDescriptor descriptorOf(SocketChannel channel) throws IOException {
        try {
            // theUnsafe is the static singleton field, so get(null) reads it; sun.misc stays open
            // to reflection, unlike sun.nio.ch.
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            // The Field is only looked up, never made accessible; objectFieldOffset and getObject
            // read its value without the setAccessible call that the module system would refuse
            // for sun.nio.ch.
            Field fd = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fd");
            // Assumes the channel is a SocketChannelImpl, the class that SocketChannel.open and
            // accept() return on the JDK.
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        } catch (ReflectiveOperationException e) {
            // A JDK lacking these classes or the fd field makes establish() fail with this
            // IOException instead of returning a PFD.
            throw new IOException(e);
        }
    }
}
