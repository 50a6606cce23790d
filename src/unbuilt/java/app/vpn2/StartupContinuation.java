/*
 * Resume point for FilterManager.fetchIpFilter: invokeSuspend stores the value, sets label's top
 * bit and calls fetchIpFilter with itself as the second argument.
 */
package app.vpn2;

public final class StartupContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public StartupContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchIpFilter = this.manager.fetchIpFilter(null, this);
        // A COROUTINE_SUSPENDED result is returned unchanged; any other value is wrapped in
        // t3.h_2.
        return objFetchIpFilter == y3.a_2.COROUTINE_SUSPENDED ? objFetchIpFilter : new t3.h_2(objFetchIpFilter);
    }
}
