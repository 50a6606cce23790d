/*
 * Part of the TUN device stand-in (see ShadowTunBuilder): a ParcelFileDescriptor made by
 * establish() serves the socket's descriptor; closing it shuts the socket down, which wakes a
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
    private SocketChannel channel;
    private FileDescriptor descriptor;

    void attach(SocketChannel channel, FileDescriptor descriptor) {
        this.channel = channel;
        this.descriptor = descriptor;
    }

    @Override
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor != null ? descriptor : super.getFileDescriptor();
    }

    @Override
    @Implementation
    protected int getFd() {
        return descriptor != null ? (descriptor.valid() ? 0 : -1) : super.getFd();
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (descriptor == null) {
            super.close();
            return;
        }
        // The descriptor itself is closed by the streams the app opened on it.
        if (channel.isOpen() && descriptor.valid()) {
            channel.shutdownInput();
            channel.shutdownOutput();
        }
    }
}
