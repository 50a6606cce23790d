/*
 * Resume point for the static FilterManager.clearServerList: invokeSuspend saves the given value,
 * sets the sign bit of label and re-enters clearServerList with the manager and itself, returning
 * whatever that call returns.
 */
package app.vpn2;

public final class ClearServerListContinuation extends z3.c_2 {
    public FilterManager savedManager;
    public Object result;
    public int label;
    public final FilterManager manager;

    public ClearServerListContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        return FilterManager.clearServerList(this.manager, this);
    }
}
