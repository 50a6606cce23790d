/*
 * Resume point for FilterManager.fetchServerStatus: invokeSuspend stores the value it is given,
 * sets the label's top bit and calls fetchServerStatus again with itself.
 */
package app.vpn2;

public final class ClearCacheContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public ClearCacheContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchServerStatus = this.manager.fetchServerStatus(null, this);
        // A COROUTINE_SUSPENDED result is passed up unchanged; any other value is wrapped in a new
        // t3.h_2.
        return objFetchServerStatus == y3.a_2.COROUTINE_SUSPENDED ? objFetchServerStatus : new t3.h_2(objFetchServerStatus);
    }
}
