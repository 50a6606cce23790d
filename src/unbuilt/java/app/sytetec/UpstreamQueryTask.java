/*
 * Runs one protected query on a worker thread. It checks that the relay is open and still in the
 * submitting generation, then finds or opens the cached socket for the upstream under relay.lock.
 * It records a PendingQuery under a free relay TXID, rewrites the query's TXID and sends it. The
 * client's own TXID stays in the PendingQuery for replyToClient to restore. Socket, allocation and
 * send failures are logged; the other early returns drop the query silently.
 */
package app.sytetec;

import app.dns.relay.UdpRelaySocket;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import tasks.ExpiryTask;
import text.emoji.DnsUtils;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;

public final class UpstreamQueryTask implements Runnable {
    /**
     * A random start for each query spreads relay TXIDs over the whole 16-bit space.
     */
    private static final SecureRandom TXID_RANDOM = new SecureRandom();

    public final SyteTec relay;
    public final ConfigurationInvalidCreator query;
    public final byte[] payload;
    public final int srcAddr;
    public final int srcPort;
    public final int dstAddr;
    public final int dstPort;
    public final int upstreamAddr;
    public final int upstreamPort;
    /**
     * The generation that forwardQuery read when it queued this task.
     */
    public final long generation;

    public UpstreamQueryTask(
            SyteTec relay,
            ConfigurationInvalidCreator pq,
            byte[] payloadCopy,
            int srcAddr, int srcPort,
            int dstAddr, int dstPort,
            int upstreamAddr, int upstreamPort,
            long gen) {
        this.relay = relay;
        this.query = pq;
        this.payload = payloadCopy;
        this.srcAddr = srcAddr;
        this.srcPort = srcPort;
        this.dstAddr = dstAddr;
        this.dstPort = dstPort;
        this.upstreamAddr = upstreamAddr;
        this.upstreamPort = upstreamPort;
        this.generation = gen;
    }

    @Override
    public void run() {
        SyteTec relay = this.relay;
        ConfigurationInvalidCreator pq = this.query;
        byte[] payloadCopy = this.payload;
        int srcAddr = this.srcAddr;
        int srcPort = this.srcPort;
        int dstAddr = this.dstAddr;
        int dstPort = this.dstPort;
        int upstreamAddr = this.upstreamAddr;
        int upstreamPort = this.upstreamPort;
        long gen = this.generation;

        // These unlocked checks are only a fast exit: closed is checked again inside the lock, and
        // the generation again against the socket entry.
        if (relay.closed) {
            return;
        }
        if (relay.generation.get() != gen) {
            // A reset bumped the generation since this task was queued; drop it.
            return;
        }

        String key = DnsUtils.upstreamKey(upstreamAddr, upstreamPort);
        UpstreamEntry entry = null;
        synchronized (relay.lock) {
            if (!relay.closed) {
                entry = relay.upstreamSockets.get(key);
                if (entry == null) {
                    UdpRelaySocket sock;
                    // The socket is opened while relay.lock is held, so two tasks for one upstream
                    // can't both create a socket; other tasks wait for the open to finish.
                    try {
                        sock = relay.factory.openUdpSocket(upstreamAddr, upstreamPort);
                    } catch (Exception e) {
                        relay.logger.log("warn",
                                "dns relay upstream socket create failed",
                                MapsKt.mapOf(
                                        new Pair<>("upstream", SyteTec.formatAddress(upstreamAddr, upstreamPort)),
                                        new Pair<>("protect", Boolean.valueOf(true)),
                                        new Pair<>("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())));
                        return;
                    }
                    // Taken from the counter, not from this task, so if a reset ran after the
                    // unlocked check the new socket belongs to the new generation and this query
                    // is dropped below.
                    long createdGen = relay.generation.get();
                    entry = new UpstreamEntry(sock, upstreamAddr, upstreamPort, createdGen);
                    relay.upstreamSockets.put(key, entry);
                    ExecutorService pool = relay.worker;
                    UpstreamEntry startEntry = entry;
                    pool.execute(new ExpiryTask(relay, 2, startEntry));
                }
            }
        }
        // entry is still null only when the relay was already closed once the lock was taken.
        if (entry == null) {
            return;
        }

        // A socket from another generation means a reset came between queuing and now, so the
        // query is dropped.
        if (entry.generation != gen) {
            return;
        }

        PendingQuery pqOwned = new PendingQuery(
                pq.txid,
                srcAddr, srcPort,
                dstAddr, dstPort,
                pq.qname, pq.qtype, pq.qclass, pq.questionEnd,
                payloadCopy,
                entry.generation);

        // Reserve the first free relay TXID for this upstream, starting at a
        // randomly chosen value.
        Integer allocatedTxid = null;
        TxTable txTable = relay.txTable;
        String upstream = entry.upstream;
        synchronized (txTable.lock) {
            // The deadline is set under the table lock before the entry is added, so the sweep
            // never sees the entry without one.
            pqOwned.deadlineMs = System.nanoTime() / 1000000L + txTable.timeoutMs;
            int start = TXID_RANDOM.nextInt(65536);
            for (int offset = 0; offset < 65536; offset++) {
                // Values wrap modulo 65536: with start 65535, offset 1 gives 0 and offset 2 gives
                // 1, so each value is tried once.
                int candidate = (start + offset) & 0xffff;
                // The key pairs the upstream with the TXID, so one relay TXID can be in use on
                // different upstreams at once.
                TxKey txKey = new TxKey(upstream, candidate);
                if (!txTable.entries.containsKey(txKey)) {
                    txTable.entries.put(txKey, pqOwned);
                    txTable.nextTxid = (candidate + 1) & 0xffff;
                    allocatedTxid = candidate;
                    break;
                }
            }
        }
        // Still null only when all 65536 TXIDs for this upstream are pending.
        if (allocatedTxid == null) {
            relay.logger.log("warn",
                    "dns relay txid allocation exhausted",
                    SyteTec.queryContext(pq, srcAddr, srcPort, dstAddr, dstPort, upstreamAddr, upstreamPort, true));
            return;
        }
        // Overwrite wire TXID with the relay-allocated value. Big-endian u16.
        payloadCopy[0] = (byte) ((allocatedTxid >>> 8) & 0xff);
        payloadCopy[1] = (byte) (allocatedTxid & 0xff);
        // After a failed send the PendingQuery stays in the table until the sweep expires it.
        try {
            entry.socket.send(payloadCopy);
        } catch (Exception e) {
            relay.logger.log("warn",
                    "dns relay query send failed",
                    MapsKt.plus(
                            SyteTec.queryContext(pq, srcAddr, srcPort, dstAddr, dstPort, upstreamAddr, upstreamPort, true),
                            MapsKt.mapOf(
                                    new Pair<>("relay_txid", allocatedTxid),
                                    new Pair<>("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()))));
        }
    }
}
