/*
 * Used by PathMetricsTracker.snapshot to sort SR path keys, wrapping a FileTimeComparator built
 * with argument 2.
 */
package app.keepalive2;

import app.keepalive.FileTimeComparator;
import java.util.Comparator;
import routing.Logger2;

// Orders path keys by the delegate first; ties fall back to ascending srId.
public final class TieBreakComparator implements Comparator {
    public final FileTimeComparator delegate;

    public TieBreakComparator(FileTimeComparator delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int metricResult = this.delegate.compare(o1, o2);
        int primaryResult = metricResult;
        // srId is consulted only when the delegate returns 0, and any nonzero delegate result is
        // returned unchanged. Both arguments must be PathKey instances.
        if (metricResult == 0) {
            return Logger2.b(Integer.valueOf(((PathKey) o1).srId), Integer.valueOf(((PathKey) o2).srId));
        }
        return primaryResult;
    }
}
