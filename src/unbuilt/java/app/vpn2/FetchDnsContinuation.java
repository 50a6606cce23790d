/*
 * Resume point for FilterManager.fetchDns: the incoming value goes to result, label gets its top
 * bit set, and fetchDns is re-entered with this object.
 */
package app.vpn2;

public final class FetchDnsContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public FetchDnsContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchDns = this.manager.fetchDns(null, this);
        // A suspended marker is returned untouched; a finished value is wrapped in t3.h_2.
        return objFetchDns == y3.a_2.COROUTINE_SUSPENDED ? objFetchDns : new t3.h_2(objFetchDns);
    }
}
