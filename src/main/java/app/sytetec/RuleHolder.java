/*
 * Holds a rule list in an AtomicReference, starting as an empty list, so it can be swapped
 * atomically.
 */
package app.sytetec;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class RuleHolder {
    public RuleHolder() {}
    public final AtomicReference<List<?>> rules = new AtomicReference<List<?>>(CollectionsKt.emptyList());
}
