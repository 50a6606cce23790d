package app.keepalive2;

/**
 * Running total and sample count for one key in [MetricAggregator].
 */
public final class RttAccumulator {
    /**
     * Sum of sample values and how many were added; the average is totalLatency / count.
     */
    public long totalLatency;
    public long count;
}
