/*
 * Continuation object for StatsCollector.collect: invokeSuspend stores the resume value, sets the
 * sign bit of label and re-enters collect with itself, while the L$ fields keep that method's
 * values between suspensions.
 */
package app.tunnel2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import stats.StatsCollector;

public final class CollectContinuation extends ContinuationImpl {
    public StatsCollector L$0;
    public Object L$1;
    public ArrayList L$2;
    public LinkedHashMap L$3;
    public LinkedHashMap L$4;
    public int label;
    public Object result;
    public final StatsCollector this$0;

    public CollectContinuation(StatsCollector statsCollector, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = statsCollector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Under Kotlin's coroutine convention the set sign bit marks the call as a resume of this
        // object rather than a fresh start.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.collect(this);
    }
}
