/*
 * Lets a two-argument Kotlin function act as a java.util.Comparator.
 */
package app.tunnel;

import java.util.Comparator;
import kotlin.jvm.functions.Function2;

public final class ComparatorAdapter implements Comparator {
    public final Function2 comparison;

    public ComparatorAdapter(Function2 comparison) {
        this.comparison = comparison;
    }

    @Override
    public final int compare(Object serverInfo, Object serverInfo2) {
        // The function must return a Number, and the sign of its int value sets the order.
        return ((Number) comparison.invoke(serverInfo, serverInfo2)).intValue();
    }
}
