/*
 * Resume point for the static FilterManager.fetchSrInterfaceInfo: on each call it stores the
 * value, sets label's top bit and passes the manager and itself back in. The result is returned
 * unwrapped.
 */
package app.vpn2;

public final class FetchSrInterfaceInfoContinuation extends z3.c_2 {
    public FilterManager savedManager;
    public Object result;
    public int label;
    public final FilterManager manager;

    public FetchSrInterfaceInfoContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        return FilterManager.fetchSrInterfaceInfo(this.manager, this);
    }
}
