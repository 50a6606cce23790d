/*
 * Sums sample values per path and metric, then turns the sums into rounded int averages and
 * adjusts each path's full-path RTT against its latency. add grows one RttAccumulator per
 * BucketMetricKey. buildSnapshot reads all of the accumulators without clearing them, so each call
 * averages every sample added so far.
 */
package app.keepalive2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Sums samples per path and metric; [buildSnapshot] turns the sums into rounded averages.
 */
public final class MetricAggregator {
    public long lastFlushTime;
    public final long windowMinutes;
    /**
     * windowMinutes converted to milliseconds; 5 minutes gives 300000.
     */
    public final long windowMillis;
    /**
     * Insertion-ordered, so keys are visited in the order their first sample arrived.
     */
    public final LinkedHashMap sums;
    public HashMap lastSnapshot;

    public MetricAggregator(long windowMinutes) {
        this.windowMinutes = windowMinutes;
        windowMillis = windowMinutes * 60000L;
        sums = new LinkedHashMap<>();
        lastSnapshot = new LinkedHashMap<>();
    }

    public final void add(MetricSample sample) {
        BucketMetricKey key = new BucketMetricKey(sample.path, sample.metric);
        LinkedHashMap sums = this.sums;
        Object entry = sums.get(key);
        // The accumulator is created on a key's first sample and reused after that.
        if (entry == null) {
            entry = new RttAccumulator();
            sums.put(key, entry);
        }
        RttAccumulator accumulator = (RttAccumulator) entry;
        // The value is cast to long before it is added; the running total wraps silently on long
        // overflow.
        accumulator.totalLatency += (long) sample.value;
        accumulator.count += 1L;
    }

    public final HashMap buildSnapshot() {
        LinkedHashMap sums = this.sums;
        int size = sums.size();
        // Sized to the number of keys, one average per key.
        HashMap map = new HashMap<>(size);
        for (BucketMetricKey key : (Set<BucketMetricKey>) sums.keySet()) {
            RttAccumulator accumulator = (RttAccumulator) sums.get(key);
            long count;
            MetricAverage average;
            // A key with a zero count gets a fresh MetricAverage with no value set here.
            if (accumulator != null && (count = accumulator.count) != 0L) {
                // For a total of 2501 over 2 samples the mean is 1250.5, which Math.round turns
                // into 1251; a mean above the int range, such as 3e9, becomes Integer.MAX_VALUE.
                double mean = (double) accumulator.totalLatency / count;
                average = new MetricAverage();
                if (Double.isNaN(mean)) {
                    throw new IllegalArgumentException("Cannot round NaN value.");
                }
                // Rounded to int, clamped to the int range.
                average.value = mean > 2.147483647E09 ? Integer.MAX_VALUE
                        : mean < -2.147483648E09 ? Integer.MIN_VALUE : (int) Math.round(mean);
                average.present = true;
            } else {
                average = new MetricAverage();
            }
            map.put(key, average);
        }
        int size1 = map.size();
        HashSet handledPaths = new HashSet<>(size1);
        for (BucketMetricKey key : (List<BucketMetricKey>) u3.h_2.A0(map.keySet())) {
            // handledPaths lets each path through once, since one path can appear under several
            // metric keys.
            if (!handledPaths.add(key.path)) {
                continue;
            }
            MetricType latency = MetricType.LATENCY;
            PathKey path = key.path;
            // A missing latency or RTT entry is replaced by a fresh MetricAverage, so the presence
            // checks below never dereference null.
            MetricAverage latencyAverage = (MetricAverage) map.get(new BucketMetricKey(path, latency));
            if (latencyAverage == null) {
                latencyAverage = new MetricAverage();
            }
            MetricType fullPathRtt = MetricType.FULL_PATH_RTT;
            BucketMetricKey rttKey = new BucketMetricKey(path, fullPathRtt);
            MetricAverage rttAverage = (MetricAverage) map.get(rttKey);
            if (rttAverage == null) {
                rttAverage = new MetricAverage();
            }
            // The full-path RTT is raised to at least the path's latency plus 1000.
            if (latencyAverage.present && rttAverage.present) {
                // With latency 250 and RTT 900 the floor is 1250, so the RTT average becomes 1250.
                int floor = latencyAverage.value + 1000;
                if (rttAverage.value < floor) {
                    rttAverage.value = floor;
                    map.put(rttKey, rttAverage);
                }
            }
        }
        return map;
    }

    @Override
    public final void finalize() {
        lastSnapshot = buildSnapshot();
    }
}
