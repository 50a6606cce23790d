/*
 * rotateBucket closes the open MetricAggregator once a later minute starts, stamps it with the
 * next bucketSeq value and appends it to closedBuckets. snapshot folds the closed buckets into a
 * PathMetricsTs and returns a CommitToken with it; when nothing is closed and ready is set, it
 * folds the open bucket instead. discardStale takes such a token and drops the closed buckets the
 * snapshot covered. onActiveChanged resets all buckets on a tick change and bumps generation, so
 * tokens issued before the reset no longer match.
 */
package app.keepalive2;

import app.keepalive.FileTimeComparator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import kotlin.NoWhenBranchMatchedException;
import routing.Logger2;

// Keeps one-minute metric buckets (the open one plus up to 60 closed ones) and folds them into
// path-metric snapshots.
public final class PathMetricsTracker {
    /**
     * Returns the current time as a Number, which rotateBucket divides by 60000 to get a minute
     * number.
     */
    public final DefaultValueSupplier clock;

    /**
     * Closed buckets, oldest first, capped at 60 by rotateBucket. discardStale and onActiveChanged
     * replace the whole list rather than edit it.
     */
    public ArrayList closedBuckets = new ArrayList();
    public MetricAggregator currentBucket = null;
    /**
     * generation changes only on a tick change and is carried by each CommitToken. bucketSeq
     * numbers closed buckets from 1 after each reset.
     */
    public long generation = 0L;
    public long bucketSeq = 0L;
    /**
     * Counts buckets dropped on overflow for the log call. onActiveChanged does not reset it.
     */
    public long droppedCount = 0L;

    public boolean initialized = false;
    public long lastTick = 0L;
    public ActiveIdentity activeRoute = new ActiveIdentity();

    public final LinkedHashMap keyedSamples = new LinkedHashMap();

    public PathMetricsTracker(DefaultValueSupplier clock) {
        this.clock = clock;
    }

    // One entry per bucket with that bucket's valid value of the metric for the key (null where
    // there is none), and whether any bucket had a value.
    public static t3.f_2 bestLatency(ArrayList buckets, PathKey key, MetricType metric) {
        h4.h_2.e(key, "key");
        int size = buckets.size();
        Integer[] values = new Integer[size];
        boolean any = false;
        for (int i = 0; i < size; i++) {
            // A fresh BucketMetricKey is built for every lookup, so finalized must match keys by
            // path and metric value.
            MetricValue cell = (MetricValue) ((AssemblePoint) buckets.get(i)).finalized.get(new BucketMetricKey(key, metric));
            Integer value;
            // A missing cell and an invalid cell both leave the slot null, keeping slot i aligned
            // with bucket i. For example, three buckets with a valid value only in the second give
            // [null, v, null] with any = true.
            if (cell != null && cell.valid) {
                value = cell.value;
            } else {
                value = null;
            }
            if (value != null) {
                values[i] = value;
                any = true;
            }
        }
        return new t3.f_2(u3.g_2.r0(values), any);
    }

    // Close the open bucket once the clock has entered a later minute.
    public final void rotateBucket() {
        // Integer division floors to whole minutes, so 60000 and 119999 ms both give minute 1. An
        // equal or earlier minute leaves the open bucket untouched.
        long nowMinute = ((Number) clock.invoke()).longValue() / 60000L;
        MetricAggregator bucket = currentBucket;
        if (bucket == null) {
            currentBucket = new MetricAggregator(nowMinute);
        } else if (nowMinute > bucket.windowMinutes) {
            bucket.finalize();
            // Pre-increment gives the first closed bucket after a reset sequence 1, so 0 is left
            // as the token value when nothing is closed.
            bucket.lastFlushTime = bucketSeq += 1L;
            // At 60 closed buckets, the head is removed before the add. The list therefore never
            // exceeds 60, even if no snapshot covered the dropped bucket.
            if (closedBuckets.size() >= 60) {
                closedBuckets.remove(0);
                droppedCount += 1L;
                Logger2.B(this, "Dropped oldest closed path-metrics bucket on ring-buffer overflow", u3.t_2.h0(new t3.f_2[]{new t3.f_2("dropped_total", Long.valueOf(droppedCount)), new t3.f_2("capacity", Integer.valueOf(60))}), null);
            }
            closedBuckets.add(bucket);
            currentBucket = new MetricAggregator(nowMinute);
        }
    }

    // Builds the snapshot of all buckets together with the token that later confirms its upload.
    public final t3.f_2 snapshot(boolean ready, ActiveIdentity activeRoute) {
        ActiveIdentity activeIdentity = activeRoute.present ? activeRoute : new ActiveIdentity();
        List closed = u3.h_2.A0(closedBuckets);
        long maxSeq = 0L;
        for (Object bucket : closed) {
            // Sequence numbers compare as unsigned.
            MetricAggregator closedBucket = (MetricAggregator) bucket;
            // XOR with Long.MIN_VALUE flips the sign bit so that signed > orders values as
            // unsigned; for example, -1 (all ones) ranks above 5. maxSeq stays 0 when no bucket is
            // closed.
            if ((closedBucket.lastFlushTime ^ Long.MIN_VALUE) > (maxSeq ^ Long.MIN_VALUE)) {
                maxSeq = closedBucket.lastFlushTime;
            }
        }
        // The token holds the current generation and the highest closed sequence read here.
        // discardStale therefore later removes these buckets but keeps any closed after this call.
        // An open bucket folded in below is not covered by the token.
        CommitToken commitToken = new CommitToken(this.generation, maxSeq);
        ArrayList folded = new ArrayList(closed.size() + 1);
        for (Object obj : closed) {
            MetricAggregator bucket = (MetricAggregator) obj;
            folded.add(new AssemblePoint(bucket.windowMillis, bucket.lastSnapshot));
        }
        MetricAggregator activeBucket = currentBucket;
        // The open bucket is used only when ready is set and nothing is closed. It is summarised
        // on the spot with buildSnapshot, while closed buckets reuse their lastSnapshot.
        if (ready && closed.isEmpty()) {
            if (activeBucket != null) {
                folded.add(new AssemblePoint(activeBucket.windowMillis, activeBucket.buildSnapshot()));
            }
        }
        // With no buckets the payload is null, but the token is still returned.
        if (folded.isEmpty()) {
            return new t3.f_2(null, commitToken);
        }
        // ts holds one timestamp per folded entry, in fold order. Every series built below by
        // bestLatency lines up with it index by index.
        ArrayList ts = new ArrayList(u3.j_2.i0(folded, 10));
        for (Object p : folded) {
            ts.add(Long.valueOf(((AssemblePoint) p).ts));
        }
        // Every path key that appears in any bucket, plus the active one.
        HashSet keys = new HashSet();
        for (Object b : folded) {
            for (BucketMetricKey metricKey : (Set<BucketMetricKey>) ((AssemblePoint) b).finalized.keySet()) {
                keys.add(metricKey.path);
            }
        }
        PathKey activeKey = activeIdentity.key;
        if (activeIdentity.present) {
            // The active key is added even when no bucket holds data for it, so the active path
            // still gets an entry below.
            keys.add(activeKey);
        }
        ArrayList iwanKeys = new ArrayList();
        ArrayList srKeys = new ArrayList();
        Iterator it = keys.iterator();
        h4.h_2.d(it, "iterator(...)");
        while (it.hasNext()) {
            Object next = it.next();
            h4.h_2.d(next, "next(...)");
            PathKey p2 = (PathKey) next;
            // Keys are split into two lists by kind ordinal, and an ordinal above 1 throws
            // NoWhenBranchMatchedException.
            int i = p2.kind.ordinal();
            if (i == 0) {
                iwanKeys.add(p2);
            } else if (i == 1) {
                srKeys.add(p2);
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }
        // HashSet iteration order is unspecified, so both lists are sorted before they are walked.
        // SR keys use TieBreakComparator over FileTimeComparator(2).
        u3.m_2.j0(iwanKeys, new FileTimeComparator(1));
        FileTimeComparator metricCompare = new FileTimeComparator(2);
        u3.m_2.j0(srKeys, new TieBreakComparator(metricCompare));
        boolean activeIsIwan = activeIdentity.present && activeKey.kind == PathKind.IWAN;
        ArrayList servers = new ArrayList();
        for (Object k : iwanKeys) {
            PathKey key = (PathKey) k;
            t3.f_2 bl = bestLatency(folded, key, MetricType.LATENCY);
            List latestAvg = (List) bl.b;
            boolean anyLatency = ((Boolean) bl.c).booleanValue();
            boolean isActive = activeIsIwan && key.equals(activeKey);
            // A key with no valid latency is kept only when it is the active IWAN key, and its
            // series is then all null.
            if (anyLatency || isActive) {
                servers.add(new IwanServerTs(key.serverId, latestAvg));
            }
        }
        // The IWAN section is null only when no server qualified and the active path is not IWAN.
        IwanPathMetricsTs iwanPathMetrics = (servers.isEmpty() && !activeIsIwan) ? null : new IwanPathMetricsTs(activeIsIwan ? new IwanActive(activeKey.serverId) : null, servers);
        boolean activeIsSr = activeIdentity.present && activeKey.kind == PathKind.SR;
        ArrayList serverOrder = new ArrayList();
        HashMap byServer = new HashMap();
        for (Object k2 : srKeys) {
            PathKey key2 = (PathKey) k2;
            t3.f_2 bl2 = bestLatency(folded, key2, MetricType.LATENCY);
            List latestUs = (List) bl2.b;
            boolean anySrLatency = ((Boolean) bl2.c).booleanValue();
            boolean isActiveSr = activeIsSr && key2.equals(activeKey);
            if (anySrLatency || isActiveSr) {
                SrFullPathMetricTs fullPathSeries = null;
                // Full-path series are built only for the active SR key, and only if some bucket
                // has a valid RTT. The loss series is then attached even if it is all null.
                if (isActiveSr) {
                    t3.f_2 rtt = bestLatency(folded, key2, MetricType.FULL_PATH_RTT);
                    List rttSeries = (List) rtt.b;
                    boolean anyRtt = ((Boolean) rtt.c).booleanValue();
                    if (anyRtt) {
                        t3.f_2 loss = bestLatency(folded, key2, MetricType.FULL_PATH_LOSS);
                        List lossSeries = (List) loss.b;
                        fullPathSeries = new SrFullPathMetricTs(rttSeries, lossSeries);
                    } else {
                        fullPathSeries = null;
                    }
                }
                SrEntryMetricTs entry = new SrEntryMetricTs(key2.srId, latestUs, fullPathSeries);
                int groupId = key2.groupId;
                // Entries are grouped by groupId. serverOrder keeps groups in the order first met
                // while walking the sorted srKeys, so group order follows that sort.
                ServerMetrics sm = (ServerMetrics) byServer.get(groupId);
                if (sm == null) {
                    sm = new ServerMetrics(groupId);
                    byServer.put(groupId, sm);
                    serverOrder.add(sm);
                }
                sm.entries.add(entry);
            }
        }
        SrPathMetricsTs srPathMetrics;
        // An active SR key always adds its own entry above, so this branch is reached whenever any
        // group exists.
        if (serverOrder.isEmpty() && !activeIsSr) {
            srPathMetrics = null;
        } else {
            ArrayList groups = new ArrayList(u3.j_2.i0(serverOrder, 10));
            for (Object s : serverOrder) {
                ServerMetrics group = (ServerMetrics) s;
                groups.add(new SrGroupMetricTs(group.serverId, group.entries));
            }
            SrActive srActive = activeIsSr ? new SrActive(activeKey.groupId, activeKey.srId) : null;
            srPathMetrics = new SrPathMetricsTs(srActive, groups);
        }
        // The payload is null only when both sections are null, and the token is returned either
        // way.
        PathMetricsTs pathMetricsTs = (iwanPathMetrics != null || srPathMetrics != null) ? new PathMetricsTs(ts, srPathMetrics, iwanPathMetrics) : null;
        return new t3.f_2(pathMetricsTs, commitToken);
    }

    // Drop closed buckets up to the token's sequence; a token from another generation is ignored.
    public final void discardStale(CommitToken token) {
        h4.h_2.e(token, "token");
        if (token.generation != generation) {
            return;
        }
        ArrayList arrayList = closedBuckets;
        ArrayList tail = new ArrayList();
        for (Object element : arrayList) {
            // Sequence numbers compare as unsigned.
            MetricAggregator closedBucket = (MetricAggregator) element;
            // Keeps buckets whose sequence is above token.seq in unsigned order. For example,
            // closed sequences 3, 4 and 5 with token.seq 4 leave only 5, and a token with seq 0
            // removes nothing.
            if (((closedBucket.lastFlushTime ^ Long.MIN_VALUE) > (token.seq ^ Long.MIN_VALUE))) {
                tail.add(element);
            }
        }
        closedBuckets = u3.h_2.B0(tail);
    }

    // A new tick discards all buckets and starts a new generation; a new active path under the same
    // tick drops the previous active path's full-path sums from the open bucket.
    public final void onActiveChanged(long tick, ActiveIdentity active) {
        h4.h_2.e(active, "active");
        // A non-present argument is replaced with a new default ActiveIdentity before it is stored
        // or compared.
        if (!active.present) {
            active = new ActiveIdentity();
        }
        // The first call only records the tick and the route; it clears no buckets.
        if (!initialized) {
            initialized = true;
            lastTick = tick;
            activeRoute = active;
        } else if (tick != lastTick) {
            closedBuckets = new ArrayList();
            currentBucket = null;
            bucketSeq = 0L;
            // Bumping generation voids any outstanding CommitToken. This matters because bucketSeq
            // restarts and new buckets reuse sequence numbers from 1.
            generation += 1L;
            keyedSamples.clear();
            lastTick = tick;
            activeRoute = active;
        } else {
            // When the route is unchanged this does nothing. When it changed, closed buckets and
            // the old key's other metrics stay as they are, and only its two full-path sums leave
            // the open bucket.
            if (!active.equals(activeRoute)) {
                ActiveIdentity prev = activeRoute;
                if (prev.present) {
                    PathKey oldActive = prev.key;
                    h4.h_2.e(oldActive, "oldActive");
                    MetricAggregator bucket = currentBucket;
                    if (bucket != null) {
                        bucket.sums.remove(new BucketMetricKey(oldActive, MetricType.FULL_PATH_RTT));
                        bucket.sums.remove(new BucketMetricKey(oldActive, MetricType.FULL_PATH_LOSS));
                    }
                }
                activeRoute = active;
            }
        }
    }
}
