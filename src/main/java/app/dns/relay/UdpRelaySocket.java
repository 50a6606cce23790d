/*
 * Wraps a connected, non-blocking datagram channel for the DNS relay, waiting for replies through
 * a private selector. receive loops until a datagram arrives or the channel is found closed,
 * returning the datagram length or -1. send writes one datagram and catches exceptions, only
 * logging failures and short writes. close shuts the channel, then wakes and closes the selector,
 * so a receive waiting in select returns and sees the channel closed.
 */
package app.dns.relay;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import static com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt.logWarn;

public final class UdpRelaySocket implements Closeable {

    public final DatagramChannel channel;

    public final String upstreamLabel;

    public final Selector selector;

    public UdpRelaySocket(DatagramChannel channel, String upstreamLabel) throws IOException {
        Intrinsics.checkNotNullParameter(upstreamLabel, "upstreamLabel");
        this.channel = channel;
        this.upstreamLabel = upstreamLabel;
        this.selector = Selector.open();
        // Registration throws IllegalBlockingModeException for a blocking channel, so the channel
        // must already be non-blocking when passed in.
        channel.register(this.selector, SelectionKey.OP_READ);
    }

    public final int receive(byte[] buffer) throws IOException {
        ByteBuffer wrap = ByteBuffer.wrap(buffer);
        while (true) {
            // The one-second timeout makes the loop recheck isOpen even when no wakeup arrives.
            this.selector.select(1000L);
            if (!this.channel.isOpen()) {
                return -1;
            }
            // The selector never removes keys from its selected set itself, so they are cleared
            // before each receive.
            this.selector.selectedKeys().clear();
            wrap.clear();
            try {
                // A non-blocking receive returns null when no datagram is waiting, as after a
                // timeout, and the loop waits again.
                if (this.channel.receive(wrap) == null) {
                    continue;
                }
            } catch (ClosedChannelException e) {
                return -1;
            } catch (Exception e) {
                Pair[] pairArr = new Pair[2];
                pairArr[0] = new Pair("upstream", this.upstreamLabel);
                String message = e.getMessage();
                if (message == null) {
                    message = e.getClass().getSimpleName();
                }
                pairArr[1] = new Pair("error", message);
                logWarn(this, "UDP relay datagram receive failed", MapsKt.mapOf(pairArr), null);
                continue;
            }
            // Position equals the datagram length; bytes beyond buffer's size are discarded by the
            // channel.
            return wrap.position();
        }
    }

    public final void send(byte[] data) {
        try {
            int write = this.channel.write(ByteBuffer.wrap(data));
            // In non-blocking mode the write may send nothing and return 0; the datagram is then
            // not retried, only logged.
            if (write != data.length) {
                logWarn(this, "UDP relay datagram short write", MapsKt.mapOf(new Pair("upstream", this.upstreamLabel), new Pair("written", write), new Pair("expected", Integer.valueOf(data.length))), null);
            }
        } catch (Exception e) {
            Pair[] pairArr = new Pair[2];
            pairArr[0] = new Pair("upstream", this.upstreamLabel);
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getSimpleName();
            }
            pairArr[1] = new Pair("error", message);
            logWarn(this, "UDP relay datagram send failed", MapsKt.mapOf(pairArr), null);
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        // Close errors are swallowed so the selector is still woken and closed.
        try {
            this.channel.close();
        } catch (Exception e) {
        }
        Selector selector = this.selector;
        selector.wakeup();
        try {
            selector.close();
        } catch (Exception e) {
        }
    }
}
