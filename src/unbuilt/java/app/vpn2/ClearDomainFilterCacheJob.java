/*
 * Job that empties the domain filter. It resets the shared DomainFilterManager under that
 * manager's lock, forgets the FilterManager's recorded domain and version, then invokes the reload
 * callback if one is set. Clearing filterDomain and filterVersion means a later
 * ReloadDomainFilterJob carrying the old pair no longer takes its unchanged-version skip. Errors
 * are logged and returned, not rethrown.
 */
package app.vpn2;

import app.sytetec.DomainFilterManager;
import routing.Logger2;

public final class ClearDomainFilterCacheJob extends z3.i implements g4.p {
    public Object scope;
    public final String domain;
    public final FilterManager manager;

    public ClearDomainFilterCacheJob(String str, FilterManager filterManager, x3.c_2 continuation) {
        super(2, continuation);
        this.domain = str;
        this.manager = filterManager;
    }

    @Override
    public final x3.c_2 create(Object obj, x3.c_2 continuation) {
        ClearDomainFilterCacheJob clearDomainFilterCacheJob = new ClearDomainFilterCacheJob(this.domain, this.manager, continuation);
        clearDomainFilterCacheJob.scope = obj;
        return clearDomainFilterCacheJob;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ClearDomainFilterCacheJob) create((r4.a0_2) coroutineScope, (x3.c_2) continuation)).invokeSuspend(t3.u_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object outcome;
        y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
        q0.d_2.X(obj);
        r4.a0_2 coroutineScope = (r4.a0_2) this.scope;
        try {
            Logger2.info(coroutineScope, "Clearing domain filter cache", u3.t_2.g0(new t3.f_2("domain", this.domain)));
            FilterManager filterManager = this.manager;
            DomainFilterManager domainFilterManager = (DomainFilterManager) ((t3.d_2) filterManager.filterStore).getValue();
            // Config, domain and version are reset and rebuild runs inside one synchronized block,
            // so other code locking the same object sees either the old state or the rebuilt empty
            // one, never a half-reset mix.
            synchronized (domainFilterManager.lock) {
                domainFilterManager.config = null;
                domainFilterManager.domain = "";
                domainFilterManager.version = "";
                domainFilterManager.rebuild();
            }
            filterManager.filterDomain = null;
            filterManager.filterVersion = null;
            Logger2.info(coroutineScope, "Domain filter cache cleared successfully", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("version_cleared", Boolean.TRUE)));
            androidx.activity.e_2 reloadCallback = this.manager.reloadCallback;
            // The callback is optional; with none set, the cache is still cleared and success
            // returned.
            if (reloadCallback != null) {
                reloadCallback.invoke();
            }
            outcome = t3.u_2.a;
        } catch (Exception e) {
            // A null exception message is logged as "unknown".
            Logger2.error(coroutineScope, "Exception during domain filter cache clearing", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("error", e.getMessage() != null ? e.getMessage() : "unknown")), e);
            outcome = q0.d_2.s(e);
        }
        return new t3.h_2(outcome);
    }
}
