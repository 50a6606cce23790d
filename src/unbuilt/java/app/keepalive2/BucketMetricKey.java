/*
 * Immutable pair of a path and a metric type used as a map key; equality and hashing cover both
 * fields.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Key of one path's totals for one metric in [MetricAggregator].
 */
public final class BucketMetricKey {
    public final PathKey path;
    public final MetricType metric;

    public BucketMetricKey(PathKey path, MetricType metric) {
        this.path = path;
        this.metric = metric;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BucketMetricKey)) {
            return false;
        }
        BucketMetricKey other = (BucketMetricKey) o;
        PathKey otherPath = other.path;
        if (!Intrinsics.areEqual(this.path, otherPath)) {
            return false;
        }
        // metric is compared with ==, so equal keys need the same MetricType instance.
        return metric == other.metric;
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null, or this throws NullPointerException; the result is 31 *
        // path hash + metric hash.
        int result = path.hashCode() * 31;
        return metric.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "BucketMetricKey(path=" + path + ", metric=" + metric + ")";
    }
}
