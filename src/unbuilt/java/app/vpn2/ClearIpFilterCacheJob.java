/*
 * Job that drops the FilterManager's IP filter state: domain and version become null, both the
 * inclusive and the exclusive rule fields are set to u3.p.b, and each step is logged. Unlike the
 * domain filter job, it invokes no reload callback and takes no lock. Any exception is logged with
 * its message, or "unknown" when that is null, and handed back in the result instead of being
 * thrown.
 */
package app.vpn2;

import routing.Logger2;

public final class ClearIpFilterCacheJob extends z3.i implements g4.p {
    public Object scope;
    public final String domain;
    public final FilterManager manager;

    public ClearIpFilterCacheJob(String str, FilterManager filterManager, x3.c_2 continuation) {
        super(2, continuation);
        this.domain = str;
        this.manager = filterManager;
    }

    @Override
    public final x3.c_2 create(Object obj, x3.c_2 continuation) {
        ClearIpFilterCacheJob clearIpFilterCacheJob = new ClearIpFilterCacheJob(this.domain, this.manager, continuation);
        clearIpFilterCacheJob.scope = obj;
        return clearIpFilterCacheJob;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Builds a fresh job for this scope and continuation and runs its body at once with
        // t3.u_2.a as the input.
        return ((ClearIpFilterCacheJob) create((r4.a0_2) coroutineScope, (x3.c_2) continuation)).invokeSuspend(t3.u_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object outcome;
        y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
        q0.d_2.X(obj);
        r4.a0_2 coroutineScope = (r4.a0_2) this.scope;
        try {
            Logger2.info(coroutineScope, "Clearing IP filter cache", u3.t_2.g0(new t3.f_2("domain", this.domain)));
            this.manager.ipFilterDomain = null;
            this.manager.ipFilterVersion = null;
            FilterManager filterManager = this.manager;
            // The same u3.p.b instance is assigned to both rule fields below.
            u3.p emptyList = u3.p.b;
            filterManager.ipFilterInclusive = emptyList;
            this.manager.ipFilterExclusive = emptyList;
            Logger2.info(coroutineScope, "IP filter cache cleared successfully", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("inclusive_rules_cleared", Boolean.TRUE), new t3.f_2("exclusive_rules_cleared", Boolean.TRUE), new t3.f_2("version_cleared", Boolean.TRUE)));
            outcome = t3.u_2.a;
        } catch (Exception e) {
            Logger2.error(coroutineScope, "Exception during IP filter cache clearing", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("error", e.getMessage() != null ? e.getMessage() : "unknown")), e);
            outcome = q0.d_2.s(e);
        }
        return new t3.h_2(outcome);
    }
}
