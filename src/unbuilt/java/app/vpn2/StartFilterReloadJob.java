/*
 * Job whose body passes two new objects built on this manager, a PingAllServersContinuation and
 * then a PingSrIngressesContinuation, to r4.b0_2.t in the same scope. Its result is the value of
 * the second call; the first call's value is discarded.
 */
package app.vpn2;

public final class StartFilterReloadJob extends z3.i implements g4.p {
    public Object scope;
    public final FilterManager manager;

    public StartFilterReloadJob(FilterManager filterManager, x3.c_2 continuation) {
        super(2, continuation);
        this.manager = filterManager;
    }

    @Override
    public final x3.c_2 create(Object obj, x3.c_2 continuation) {
        StartFilterReloadJob startFilterReloadJob = new StartFilterReloadJob(this.manager, continuation);
        startFilterReloadJob.scope = obj;
        return startFilterReloadJob;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Builds a job for the given scope and continuation and runs its body at once with
        // t3.u_2.a.
        return ((StartFilterReloadJob) create((r4.a0_2) coroutineScope, (x3.c_2) continuation)).invokeSuspend(t3.u_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
        q0.d_2.X(obj);
        r4.a0_2 coroutineScope = (r4.a0_2) this.scope;
        r4.b0_2.t(coroutineScope, null, new PingAllServersContinuation(this.manager, null), 3);
        return r4.b0_2.t(coroutineScope, null, new PingSrIngressesContinuation(this.manager, null), 3);
    }
}
