/*
 * Part of the TUN device stand-in (see ShadowTunBuilder): a ParcelFileDescriptor made by
 * establish() serves the socket's descriptor; closing it shuts the sockets down, which wakes a
 * blocked read as closing a TUN does. Every other ParcelFileDescriptor keeps Robolectric's shadow.
 */
package standin;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /**
     * All three stay null for PFDs not made by establish(); a null descriptor is the test that
     * sends each overridden method to Robolectric's shadow.
     */
    private SocketChannel app;
    private SocketChannel device;
    private FileDescriptor descriptor;

    /**
     * Called by establish() right after constructing the PFD; until then this shadow behaves as
     * Robolectric's.
     */
    void attach(SocketChannel app, FileDescriptor descriptor, SocketChannel device) {
        this.app = app;
        this.descriptor = descriptor;
        this.device = device;
    }

    @Override
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor != null ? descriptor : super.getFileDescriptor();
    }

    @Override
    @Implementation
    protected int getFd() {
        // Reports only validity: 0 while the descriptor is open and -1 once the app's streams
        // closed it, never the real kernel number.
        return descriptor != null ? (descriptor.valid() ? 0 : -1) : super.getFd();
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        // Non-TUN PFDs close through Robolectric's shadow unchanged.
        if (descriptor == null) {
            super.close();
            return;
        }
        // The descriptor itself is closed by the streams the app opened on it (on the JVM, unlike
        // Android, closing such a stream closes the descriptor, which does not wake a read blocked
        // on it). Shutting the device's sending side ends that read; the app's sending side is shut
        // too unless the descriptor is already closed.
        if (device.isOpen()) {
            // The isOpen check guards against a test that already closed its end, where
            // shutdownOutput would throw ClosedChannelException.
            device.shutdownOutput();
        }
        if (descriptor.valid()) {
            // Neither channel is closed here, only shut for output, so the device end can still
            // read the packets the app wrote before end-of-stream.
            app.shutdownOutput();
        }
    }
}
