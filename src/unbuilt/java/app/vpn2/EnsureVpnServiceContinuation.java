/*
 * Resume point for FilterManager.ensureVpnService: each invokeSuspend stores its argument, sets
 * label's top bit and calls ensureVpnService(manager, this) again. The result is returned as is,
 * without the t3.h_2 wrapping some sibling classes apply.
 */
package app.vpn2;

public final class EnsureVpnServiceContinuation extends z3.c_2 {
    public FilterManager savedManager;
    public z4.a_2 mutex;
    public int savedInt;
    public Object result;
    public int label;
    public final FilterManager manager;

    public EnsureVpnServiceContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws Exception {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        return FilterManager.ensureVpnService(this.manager, this);
    }
}
