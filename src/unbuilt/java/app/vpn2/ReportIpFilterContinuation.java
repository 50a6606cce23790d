/*
 * Resume point for FilterManager.reportIpFilter: invokeSuspend keeps the incoming value, sets
 * label's top bit and calls reportIpFilter with itself as the fifth argument.
 */
package app.vpn2;

public final class ReportIpFilterContinuation extends z3.c_2 {
    public Object result;
    public int label;
    public final FilterManager manager;

    public ReportIpFilterContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objReportIpFilter = this.manager.reportIpFilter(null, null, null, null, this);
        // The COROUTINE_SUSPENDED marker is passed up as is; a completed value is wrapped in
        // t3.h_2.
        return objReportIpFilter == y3.a_2.COROUTINE_SUSPENDED ? objReportIpFilter : new t3.h_2(objReportIpFilter);
    }
}
