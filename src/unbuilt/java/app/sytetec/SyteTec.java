/*
 * Relays DNS queries: forwardQuery either hands an unprotected query straight to the upstream sink
 * or queues an UpstreamQueryTask tagged with the current generation. Tasks share the upstream
 * socket map with this class under lock, and the pending-query table under the TxTable's own lock.
 * reset, the once-a-second expireEntries sweep and replyToClient use the generation counter or the
 * table to decide which queries still count. After close, the worker rejects new queries and
 * queued tasks exit on the closed flag.
 */
package app.sytetec;

import app.dns.relay.RelaySocketFactory;
import app.keepalive2.MultiLambda;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import logging.EventLogger;
import sinks.EventSink;
import sinks.PacketSink;
import text.emoji.DnsUtils;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SyteTec implements Closeable {

    // Protected-UDP DNS relay that forwards intercepted DNS queries to an
    // upstream resolver.
    //
    // The relay opens a separate UDP socket per upstream address, allocates a
    // fresh 16-bit relay TXID per in-flight query, and forwards through that
    // socket. Pending queries are kept per generation; a reset drops every
    // socket and every query of older generations.

    public final RelaySocketFactory factory;

    public final EventSink logger;
    /**
     * reset increments it; tasks, sockets and pending queries carry the value current when they
     * were made, and a mismatch drops them.
     */
    public final AtomicLong generation;
    public final TxTable txTable;
    public final ExecutorService worker;
    public final ScheduledExecutorService scheduler;

    public final Object lock = new Object();
    /**
     * Keyed by DnsUtils.upstreamKey, read and written only while holding lock, and emptied by both
     * reset and close.
     */
    public final HashMap<String, UpstreamEntry> upstreamSockets = new HashMap<>();

    /**
     * Volatile so tasks can make an unlocked early exit; since it is also set under lock, the
     * re-check inside the lock keeps a socket from being cached after close drains the map.
     */
    public volatile boolean closed;

    /**
     * Both sinks are read with get() at each send, so a sink installed with set takes effect from
     * the next packet.
     */
    public final AtomicReference<PacketSink> clientSink = new AtomicReference<>(
            new MultiLambda(28));

    public final AtomicReference<PacketSink> upstreamSink = new AtomicReference<>(
            new MultiLambda(29));

    public SyteTec(RelaySocketFactory factory, TxTable txTable) {
        this.factory = factory;
        this.txTable = txTable;
        this.generation = new AtomicLong(0L);
        this.logger = EventLogger.INSTANCE;
        this.worker = Executors.newCachedThreadPool(RecvThreadFactory.INSTANCE);
        ScheduledExecutorService sweepScheduler =
                Executors.newSingleThreadScheduledExecutor(SweepThreadFactory.INSTANCE);
        // The first sweep runs one second after construction, then one second after each previous
        // run ends.
        sweepScheduler.scheduleWithFixedDelay(this::expireEntries, 1000L, 1000L, TimeUnit.MILLISECONDS);
        this.scheduler = sweepScheduler;
    }

    public static String formatAddress(int addrU32Be, int portU16) {
        int ai = addrU32Be;
        String str = ((ai >>> 24) & 0xFF) + "." + ((ai >>> 16) & 0xFF) + "." +
                ((ai >>> 8) & 0xFF) + "." + (ai & 0xFF);
        return str + ":" + portU16;
    }


    /**
     * Builds the log fields shared by relay warnings; qtype 1 becomes "A", 28 becomes "AAAA" and
     * any other value its decimal text, e.g. 16 gives "16".
     */
    public static Map<String, Object> queryContext(
            ConfigurationInvalidCreator pq,
            int srcAddr, int srcPort,
            int dstAddr, int dstPort,
            int upstreamAddr, int upstreamPort,
            boolean protect) {
        String qname = pq.qname;
        int qtypeRaw = pq.qtype;
        String qtype;
        switch (qtypeRaw) {
            case 1: qtype = "A"; break;
            case 28: qtype = "AAAA"; break;
            default: qtype = String.valueOf(qtypeRaw); break;
        }
        return MapsKt.mapOf(
                new Pair<>("qname",         qname),
                new Pair<>("qtype",         qtype),
                new Pair<>("client",        formatAddress(srcAddr, srcPort)),
                new Pair<>("original_dst",  formatAddress(dstAddr, dstPort)),
                new Pair<>("upstream",      formatAddress(upstreamAddr, upstreamPort)),
                new Pair<>("protect",       Boolean.valueOf(protect)),
                new Pair<>("original_txid", Integer.valueOf(pq.txid)));
    }

    public void forwardQuery(
            ConfigurationInvalidCreator pq,
            byte[] payload,
            int srcAddr, int srcPort,
            int dstAddr, int dstPort,
            int upstreamAddr, int upstreamPort,
            boolean protect) {
        // The copy keeps the caller's buffer apart from the queued work, whose first two bytes the
        // task later overwrites with the relay TXID.
        byte[] payloadCopy = Arrays.copyOf(payload, payload.length);

        if (!protect) {
            // Unprotected path: rebuild the query as a packet from the client
            // to its original destination and hand it to the upstream sink.
            byte[] resp = DnsUtils.buildUdpPacket(srcAddr, srcPort, dstAddr, dstPort, payloadCopy);
            ((PacketSink) upstreamSink.get()).invoke(resp);
            return;
        }

        // Read before queuing, so a reset before the task runs makes it drop the query.
        long gen = generation.get();
        try {
            worker.execute(new UpstreamQueryTask(this, pq, payloadCopy, srcAddr, srcPort, dstAddr, dstPort, upstreamAddr, upstreamPort, gen));
        } catch (RejectedExecutionException e) {
            Map<String, Object> base = queryContext(pq, srcAddr, srcPort, dstAddr, dstPort, upstreamAddr, upstreamPort, protect);
            String str = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            Map<String, Object> fields = MapsKt.plus(base, MapsKt.mapOf(new Pair<>("error", str)));
            logger.log("warn", "dns relay worker rejected query", fields);
        }
    }


    @Override
    public void close() {
        // closed is set and the map drained in one critical section, so no task can add a socket
        // in between.
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            Iterator<UpstreamEntry> it = upstreamSockets.values().iterator();
            while (it.hasNext()) {
                UpstreamEntry entry = it.next();
                try {
                    entry.socket.close();
                } catch (Exception e) {
                    // Best-effort: the socket is being abandoned at shutdown; a
                    // single close failure must not prevent draining the rest.
                }
            }
            upstreamSockets.clear();
        }
        // The sweep is stopped with shutdownNow, but the worker only gets shutdown, so queued
        // UpstreamQueryTasks still run and return at their closed check.
        ScheduledExecutorService scheduledExecutorService = scheduler;
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
        worker.shutdown();
    }

    public void reset() {
        long newGen;
        synchronized (lock) {
            // The increment sits in the same locked section that clears the map, so any socket
            // cached afterwards records a generation no older than newGen.
            newGen = generation.incrementAndGet();
            // Close every cached socket; new queries re-create them on demand.
            Iterator<UpstreamEntry> it = upstreamSockets.values().iterator();
            while (it.hasNext()) {
                UpstreamEntry entry = it.next();
                try {
                    entry.socket.close();
                } catch (Exception e) {
                    // Reset is best-effort: per-socket close errors are ignored
                    // so the rest of the table still gets drained synchronously.
                }
            }
            upstreamSockets.clear();
        }
        // relay.lock is released before the table lock is taken; neither reset nor
        // UpstreamQueryTask.run holds both at once.
        TxTable txTable = this.txTable;
        synchronized (txTable.lock) {
            Iterable values = txTable.entries.values();
            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                PendingQuery pq = (PendingQuery) iterator.next();
                // Only entries stamped with newGen remain; every other pending query is removed
                // without a reply to its client.
                if (pq.generation != newGen) {
                    iterator.remove();
                }
            }
        }
        logger.log("info", "dns relay reset",
                MapsKt.mapOf(
                        new Pair<>("generation", Long.valueOf(newGen))));
    }

    public void expireEntries() {
        TxTable txTable = this.txTable;
        synchronized (txTable.lock) {
            // Same nanoTime-based milliseconds as the deadline set in UpstreamQueryTask, so
            // wall-clock changes don't affect expiry; with the 5000 ms timeout and one-second
            // sweep, an entry lasts at least 5000 ms and about 6000 ms at most.
            long nowMs = System.nanoTime() / 1000000L;
            Iterable values = txTable.entries.values();

            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                PendingQuery pq = (PendingQuery) iterator.next();
                boolean shouldRemove = nowMs >= pq.deadlineMs;

                if (shouldRemove) {
                    iterator.remove();
                }
            }
        }
    }

    public void replyToClient(PendingQuery pq) {
        long currentGen = generation.get();
        // A query from before the latest reset gets no answer at all.
        if (pq.generation != currentGen) {
            return;
        }
        // Answer the client from its stored query: restore the original TXID
        // and set the flags to 0x8183 (QR + RD + RA, RCODE 3 = NXDOMAIN).
        // The rest of the message is left as it is.
        byte[] resp = Arrays.copyOf(pq.payload, pq.payload.length);
        // A message shorter than the 12-byte DNS header is sent on unchanged.
        if (resp.length >= 12) {
            resp[0] = (byte) ((pq.txid >>> 8) & 0xFF);
            resp[1] = (byte) (pq.txid & 0xFF);
            resp[2] = (byte) 0x81;
            resp[3] = (byte) 0x83;
        }
        PacketSink sink = (PacketSink) clientSink.get();
        // Source and destination are swapped, so the reply appears to come from the address the
        // client first queried.
        byte[] packet = DnsUtils.buildUdpPacket(pq.dstAddr, pq.dstPort, pq.srcAddr, pq.srcPort, resp);
        sink.invoke(packet);
    }

}
