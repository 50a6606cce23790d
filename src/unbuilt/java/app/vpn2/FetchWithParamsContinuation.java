/*
 * Resume point for FilterManager.fetchWithParams: invokeSuspend saves the value, sets label's top
 * bit and calls fetchWithParams with itself as the second argument.
 */
package app.vpn2;

public final class FetchWithParamsContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public FetchWithParamsContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchWithParams = this.manager.fetchWithParams(null, this);
        // Non-suspended results are wrapped in t3.h_2; the COROUTINE_SUSPENDED marker is returned
        // as is.
        return objFetchWithParams == y3.a_2.COROUTINE_SUSPENDED ? objFetchWithParams : new t3.h_2(objFetchWithParams);
    }
}
