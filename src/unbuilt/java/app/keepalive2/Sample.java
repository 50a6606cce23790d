/*
 * Immutable record of one integer measurement of a metric type on the path named by a PathKey.
 * Equality and hashing cover key, metric and value.
 */
package app.keepalive2;

import androidx.activity.h_2;
import kotlin.jvm.internal.Intrinsics;

public final class Sample {
    public final PathKey key;
    public final MetricType metric;
    public final int value;

    public Sample(PathKey key, MetricType metric, int value) {
        this.key = key;
        this.metric = metric;
        this.value = value;
    }

    public final String toString() {
        return h_2.m(new StringBuilder("Sample(key=").append(this.key).append(", metric=").append(this.metric)
                .append(", value="), this.value, ")");
    }

    public final int hashCode() {
        // Computed as (hash(key) times 31 plus hash(metric)) times 31, plus hash(value), matching
        // the three fields equals compares.
        return Integer.hashCode(this.value) + ((this.metric.hashCode() + (this.key.hashCode() * 31)) * 31);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Sample)) {
            return false;
        }
        Sample that = (Sample) other;
        if (!Intrinsics.areEqual(this.key, that.key)) {
            return false;
        }
        if (this.metric != that.metric) {
            return false;
        }
        return this.value == that.value;
    }
}
