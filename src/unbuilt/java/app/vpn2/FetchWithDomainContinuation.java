/*
 * Resume point for FilterManager.fetchWithDomain: the given value is kept in result, label's top
 * bit is set, and fetchWithDomain is called again with this object as its fourth argument.
 */
package app.vpn2;

public final class FetchWithDomainContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public FetchWithDomainContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchWithDomain = this.manager.fetchWithDomain(null, null, null, this);
        // Suspension passes through unchanged; a completed value gets wrapped in t3.h_2.
        return objFetchWithDomain == y3.a_2.COROUTINE_SUSPENDED ? objFetchWithDomain : new t3.h_2(objFetchWithDomain);
    }
}
