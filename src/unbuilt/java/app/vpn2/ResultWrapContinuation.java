/*
 * Resume point for FilterManager.fetchStatus: each invokeSuspend stores its argument, sets label's
 * top bit and calls fetchStatus with itself.
 */
package app.vpn2;

public final class ResultWrapContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public ResultWrapContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchStatus = this.manager.fetchStatus(this);
        // Only a non-suspended result is wrapped in t3.h_2 before it is returned.
        return objFetchStatus == y3.a_2.COROUTINE_SUSPENDED ? objFetchStatus : new t3.h_2(objFetchStatus);
    }
}
