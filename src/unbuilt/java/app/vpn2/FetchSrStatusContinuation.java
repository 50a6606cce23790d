/*
 * Resume point for FilterManager.fetchSrStatus: invokeSuspend stores its input, sets label's top
 * bit and calls fetchSrStatus with itself as the only argument.
 */
package app.vpn2;

public final class FetchSrStatusContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public FetchSrStatusContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchSrStatus = this.manager.fetchSrStatus(this);
        // A COROUTINE_SUSPENDED return passes through; other values are wrapped in t3.h_2.
        return objFetchSrStatus == y3.a_2.COROUTINE_SUSPENDED ? objFetchSrStatus : new t3.h_2(objFetchSrStatus);
    }
}
