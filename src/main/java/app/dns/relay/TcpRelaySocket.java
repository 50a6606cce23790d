/*
 * Wraps a connected TCP socket for the DNS relay together with its two streams and a one-shot
 * watchdog. The watchdog closes the socket 5000 ms after construction unless close cancels it
 * first. Closing the socket makes a read blocked in readFully fail with an IOException, so one
 * upstream exchange cannot outlast the watchdog.
 */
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

public final class TcpRelaySocket implements Closeable {

    public final Socket socket;

    public final InputStream input;

    public final OutputStream output;
    /**
     * Kept so close can cancel the pending shutdown; the executor is passed in by the caller and
     * shared.
     */
    public final ScheduledFuture watchdogFuture;

    public TcpRelaySocket(Socket socket, ScheduledExecutorService watchdog) throws IOException {
        Intrinsics.checkNotNullParameter(watchdog, "watchdog");
        this.socket = socket;
        this.output = socket.getOutputStream();
        this.input = socket.getInputStream();
        ScheduledFuture<?> schedule = watchdog.schedule(() -> {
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
     * Blocks until exactly length bytes fill buffer from offset 0; end of stream first throws,
     * reporting how many bytes arrived.
     */
    public final void readFully(byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int read = this.input.read(buffer, offset, length - offset);
            if (read < 0) {
                throw new IOException("TCP relay upstream closed after " + offset + " of " + length + " bytes");
            }
            offset += read;
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        // Passing false lets a watchdog that has already started finish its run; the socket is
        // closed right after in either case.
        this.watchdogFuture.cancel(false);
        this.socket.close();
    }
}
