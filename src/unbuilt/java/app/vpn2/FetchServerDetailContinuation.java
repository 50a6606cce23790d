/*
 * Resume point for FilterManager.fetchServerDetail: invokeSuspend records its argument, sets
 * label's top bit and calls fetchServerDetail with 0 as the first argument and itself as the
 * second.
 */
package app.vpn2;

public final class FetchServerDetailContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public FetchServerDetailContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchServerDetail = this.manager.fetchServerDetail(0, this);
        // Only a non-suspended result is wrapped in t3.h_2.
        return objFetchServerDetail == y3.a_2.COROUTINE_SUSPENDED ? objFetchServerDetail : new t3.h_2(objFetchServerDetail);
    }
}
