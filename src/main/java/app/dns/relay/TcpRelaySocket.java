package app.dns.relay;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Owns a connected socket plus a watchdog task scheduled 5000 ms after construction; close cancels
 * that task.
 */
public final class TcpRelaySocket implements Closeable {

    public final Socket socket;

    public final InputStream input;

    public final OutputStream output;
    public final ScheduledFuture watchdogFuture;

    public TcpRelaySocket(Socket socket, ScheduledExecutorService scheduledExecutorService) throws IOException {
        Intrinsics.checkNotNullParameter(scheduledExecutorService, "watchdog");
        this.socket = socket;
        this.output = socket.getOutputStream();
        this.input = socket.getInputStream();
        ScheduledFuture<?> schedule = scheduledExecutorService.schedule(() -> {
            // The watchdog closes the socket, so a stalled upstream cannot hold the relay longer.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }, 5000L, TimeUnit.MILLISECONDS);
        Intrinsics.checkNotNullExpressionValue(schedule, "schedule(...)");
        this.watchdogFuture = schedule;
    }

    /**
     * Blocks until exactly i bytes fill bArr from offset 0; end of stream first throws, reporting
     * how many bytes arrived.
     */
    public final void readFully(byte[] bArr, int i) throws IOException {
        int i2 = 0;
        while (i2 < i) {
            int read = this.input.read(bArr, i2, i - i2);
            if (read < 0) {
                throw new IOException("TCP relay upstream closed after " + i2 + " of " + i + " bytes");
            }
            i2 += read;
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        // cancel(false) leaves an already running watchdog to finish rather than interrupting it.
        this.watchdogFuture.cancel(false);
        this.socket.close();
    }
}
