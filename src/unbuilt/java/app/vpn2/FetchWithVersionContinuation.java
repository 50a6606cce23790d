/*
 * Resume point for FilterManager.fetchWithVersion: the incoming value is stored, label's top bit
 * is set, and fetchWithVersion runs again with this object in last position.
 */
package app.vpn2;

public final class FetchWithVersionContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public FetchWithVersionContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objFetchWithVersion = this.manager.fetchWithVersion(null, null, null, this);
        // The marker is passed straight up; any other value is wrapped in t3.h_2.
        return objFetchWithVersion == y3.a_2.COROUTINE_SUSPENDED ? objFetchWithVersion : new t3.h_2(objFetchWithVersion);
    }
}
